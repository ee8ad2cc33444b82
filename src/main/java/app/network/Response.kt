package app.network

/** The outcome of an HTTP call. */
sealed class Response

/** A response with its status, the body as the caller's block read it, and the headers. */
class SuccessResponse<T>(val statusCode: Int, val data: T, val headers: Map<String?, List<String>>) : Response()

/** A call that failed before or while reading; [code] is the status if one came. */
class ErrorResponse(val message: String, val code: Int) : Response()
