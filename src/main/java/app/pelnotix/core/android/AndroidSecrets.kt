/*
 * Stores credential strings in the private "account" preferences. Setting null removes the key, so
 * get returns null both for keys never set and for cleared keys.
 */
package app.pelnotix.core.android

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.pelnotix.core.account.SecretStore

// 凭据存储：SharedPreferences（account）。
class AndroidSecrets(context: Context) : SecretStore {
    private val prefs = context.applicationContext.getSharedPreferences("account", Context.MODE_PRIVATE)

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun set(key: String, value: String?) {
        prefs.edit { if (value == null) remove(key) else putString(key, value) }
    }
}
