/*
 * Converts between JSON strings and objects or lists through a Jackson ObjectMapper that Koin
 * injects lazily on first use. Lists are read in two passes: the array is parsed into untyped
 * elements, then each element is converted to the requested class.
 */
package hu.belnenia.cvframeworklibrary.utility

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Class to handle common JSON serialization and deserialization
 */
class JSONHelper : KoinComponent {
    private val objectMapper: ObjectMapper by inject()

    /**
     * @return ArrayList<T>
     */
    fun <T> convertJSONToList(jsonList: String, cls: Class<T>): ArrayList<T> {
        // The element type is erased at runtime, so the array is parsed untyped first; input that
        // is not a JSON array makes readValue throw.
        val rawList = objectMapper.readValue<ArrayList<*>>(jsonList, object : TypeReference<ArrayList<*>>() {

        })
        val response = ArrayList<T>()
        for (item in rawList) {
            response.add(objectMapper.convertValue(item, cls))
        }
        return response
    }

    /**
     * @return String
     */
    fun <T> convertListToJSON(list: ArrayList<T>): String {
        return objectMapper.writerWithType(object : TypeReference<ArrayList<*>>() {

        }).writeValueAsString(list)
    }

    /**
     * @return String
     */
    fun convertObjectToJSON(obj: Any): String {
        return objectMapper.writeValueAsString(obj)
    }

    /**
     * @return T
     */
    fun <T> convertJSONToObject(jsonObject: String, cls: Class<T>): T {
        return objectMapper.readValue(jsonObject, cls)
    }

}
