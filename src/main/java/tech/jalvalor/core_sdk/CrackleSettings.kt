package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/**
 * A null value means the publisher never set it, which is different from an explicit false.
 */
object CrackleSettings {
    /**
     * This flag is used to set the do-not-track status. Acceptable values: true or false
     */
    @get:Keep
    var doNotTrackStatus: Boolean? = null
        /**
         * Setters are private, so values change only through the kept set methods below.
         */
        private set

    @Keep
    fun setDoNotTrackStatus(isDoNotTrack: Boolean) {
        doNotTrackStatus = isDoNotTrack
    }

    /**
     * This flag is used to set the gdpr consent. Acceptable values: true (TCF consent is given) or false (TCF consent is denied)
     */
    @get:Keep
    var gdprConsent: Boolean? = null
        private set

    @Keep
    fun setGdprConsent(hasGdprConsent: Boolean) {
        gdprConsent = hasGdprConsent
    }

    /**
     * This flag is used to set the tcf v2 consent string. Acceptable values: Consent String
     */
    @get:Keep
    var gdprConsentString: String? = null
        private set

    @Keep
    fun setGdprConsentString(consentString: String) {
        gdprConsentString = consentString
    }

    /**
     * This flag is used to set the video mute state. Acceptable values: true (mute video) or false (unmute video)
     */
    @get:Keep
    var isVideoMuted: Boolean? = null
        private set

    @Keep
    fun setMuteVideo(isMuted: Boolean) {
        isVideoMuted = isMuted
    }

    /**
     * This flag is used to set the child user state. Acceptable values: true (child user) or false (not child user)
     */
    @get:Keep
    var isChildUser: Boolean? = null
        private set

    @Keep
    fun setChildUser(isChildUser: Boolean) {
        this.isChildUser = isChildUser
    }

    /**
     * This flag is used to set the age. Acceptable values: Age
     */
    @get:Keep
    var age: Int? = null
        private set

    @Keep
    fun setAge(age: Int) {
        this.age = age
    }

    /**
     * This flag is used to set the gender. Acceptable values: Male, Female, Other, Unknown
     */
    @get:Keep
    var gender: Gender? = null
        private set

    @Keep
    fun setGender(gender: Gender) {
        this.gender = gender
    }

    /**
     * Kept so the constant names survive code shrinking, since publishers pass these values in.
     */
    @Keep
    enum class Gender {
        MALE,
        FEMALE,
        OTHER,
        UNKNOWN
    }
}
