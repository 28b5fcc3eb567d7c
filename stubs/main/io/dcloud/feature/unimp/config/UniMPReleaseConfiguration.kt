// Stand-in for the uni-app mini-program SDK's (io.dcloud) release options, which no registry serves: the
// .wgt package DCUniMPSDK.releaseWgtToRunPath unzips, and its password (the stand-in cannot open
// password-protected packages and answers an error for them).
package io.dcloud.feature.unimp.config

class UniMPReleaseConfiguration {

    /** wgt 文件路径 */
    var wgtPath: String? = null

    /** wgt 密码，未加密为 null */
    var password: String? = null
}
