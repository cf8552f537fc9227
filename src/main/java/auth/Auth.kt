package auth

class SettingsBuilder(flags: Int)

/**
 * Settings sent with a code request.
 */
class CodeSettings(builder: SettingsBuilder) {
    var languageCode: String? = null
}

class TokenHolder(val token: String?)
