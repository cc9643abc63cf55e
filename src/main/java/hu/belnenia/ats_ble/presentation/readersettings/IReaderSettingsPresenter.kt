/*
 * Declares the presenter calls the screen and tag list use: toggling a tag, saving name, password
 * pair and Wiegand type, and resetting.
 */
package hu.belnenia.ats_ble.presentation.readersettings

import hu.belnenia.ats_ble.model.TagType
import hu.belnenia.ats_ble.presentation.base.IBasePresenter
import java.util.ArrayList

interface IReaderSettingsPresenter : IBasePresenter {

    val selectedTags: ArrayList<TagType>?

    fun tagClicked(isChecked: Boolean, tag: TagType)

    fun saveClicked(readerName: String?, newPassword: String?, newPasswordAgain: String?, wiegandType: Int)

    fun resetClicked()
}
