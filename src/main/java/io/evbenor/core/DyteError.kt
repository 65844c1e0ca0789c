/*
 * Holds an error as a numeric code and a message. Each secondary constructor maps one error-code
 * enum onto that pair: forms without a message copy the enum's description, forms with a String
 * use it instead, and the SelfErrorCodes and ChatErrorCodes forms fall back to the description
 * only when message is null.
 */
package io.evbenor.core

class DyteError(
    val code: Int,
    val message: String
) {
    constructor(
        socketErrorCode: SocketErrorCode,
        message: String
    ) : this(
        socketErrorCode.code, message
    )

    constructor(
        errorCode: PresetEditorErrorCodes
    ) : this(
        errorCode.code, errorCode.description
    )

    constructor(
        errorCode: PresetEditorErrorCodes, message: String
    ) : this(
        errorCode.code, message
    )

    constructor(
        errorCode: HostControlErrorCodes
    ) : this(
        errorCode.code, errorCode.description
    )

    constructor(
        errorCode: HostControlErrorCodes, message: String
    ) : this(
        errorCode.code, message
    )

    constructor(
        errorCode: MeetingErrorCodes
    ) : this(
        errorCode.code, errorCode.description
    )

    constructor(
        errorCode: SelfErrorCodes, message: String? = null
    ) : this(
        errorCode.code, message ?: errorCode.description
    )

    constructor(
        errorCode: ChatErrorCodes, message: String? = null
    ) : this(
        errorCode.code, message ?: errorCode.description
    )
}
