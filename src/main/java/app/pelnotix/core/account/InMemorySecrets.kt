/*
 * Keeps secrets in a plain in-process map, so they last only as long as this instance; setting
 * null removes the key.
 */
package app.pelnotix.core.account

/** 内存里的秘密存储。*/
class InMemorySecrets : SecretStore {
    private val map = mutableMapOf<String, String>()
    override fun get(key: String): String? = map[key]
    override fun set(key: String, value: String?) {
        if (value == null) map.remove(key) else map[key] = value
    }
}
