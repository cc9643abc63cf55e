/*
 * Lists tag types, each with a display name and a Long flag that is a single distinct bit, so
 * several types can be OR-ed into one mask and checked with AND. Low-frequency tags use bits 0 to
 * 26 and high-frequency tags use bits 32 to 42. NO_TAG's flag of 0 sets no bit.
 */
package hu.belnenia.ats_ble.model

enum class TagType(val friendlyName: String, val flag: Long) {
    // LF TAGS
    NO_TAG("", 0x000000),
    /**
     * Each low-frequency flag doubles the one before it, so EM4x02 is bit 0 and Isonas is bit 26.
     */
    LFTAG_EM4102("EM4x02/CASI-RUSCO", 0x000001),
    LFTAG_HITAG1S("HITAG 1/HITAG S", 0x000002),
    LFTAG_HITAG2("HITAG 2", 0x000004),
    LFTAG_EM4150("EM4x50", 0x000008),
    LFTAG_AT5555("T55x7", 0x000010),
    LFTAG_ISOFDX("ISO FDX-B", 0x000020),
    LFTAG_EM4026("EM4026", 0x000040),
    LFTAG_HITAGU("HITAG µ", 0x000080),
    LFTAG_EM4305("EM4305", 0x000100),
    LFTAG_HIDPROX("HID Prox", 0x000200),
    LFTAG_TIRIS("ISO HDX/TIRIS", 0x000400),
    LFTAG_COTAG("Cotag", 0x000800),
    LFTAG_IOPROX("ioProx", 0x001000),
    LFTAG_INDITAG("Indala", 0x002000),
    LFTAG_HONEYTAG("NexWatch", 0x004000),
    LFTAG_AWID("AWID", 0x008000),
    LFTAG_GPROX("G-Prox", 0x010000),
    LFTAG_PYRAMID("Pyramid", 0x020000),
    LFTAG_KERI("Keri", 0x040000),
    LFTAG_DEISTER("Deister", 0x080000),
    LFTAG_CARDAX("Cardax", 0x100000),
    LFTAG_NEDAP("Nedap", 0x200000),
    LFTAG_PAC("PAC", 0x400000),
    LFTAG_IDTECK("IDTECK", 0x800000),
    LFTAG_ULTRAPROX("UltraProx", 0x1000000),
    LFTAG_ICT("ICT", 0x2000000),
    /**
     * The high-frequency flags below start at bit 32, which is past Int range, so flag must be a
     * Long.
     */
    LFTAG_ISONAS("Isonas", 0x4000000),

    // 0x08000000 usable

    // HF Tags
    HFTAG_MIFARE("ISO14443A/MIFARE", 0x100000000),
    HFTAG_ISO14443B("ISO14443B", 0x200000000),
    HFTAG_ISO15693("ISO15693", 0x400000000),
    HFTAG_LEGIC("LEGIC", 0x800000000),
    HFTAG_HIDICLASS("HID iCLASS", 0x1000000000),
    HFTAG_FELICA("FeliCa", 0x2000000000),
    HFTAG_SRX("SRX", 0x4000000000),
    HFTAG_NFCP2P("NFC Peer-to-Peer", 0x8000000000),
    HFTAG_BLE("Bluetooth Low Energy", 0x10000000000),
    HFTAG_TOPAZ("Topaz", 0x20000000000),
    /**
     * CTS is 0x40000000000, which is bit 42, the highest flag in use.
     */
    HFTAG_CTS("CTS256 / CTS512", 0x40000000000)
}
