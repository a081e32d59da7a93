/*
 * Gives every controller the caller's id and a set of response builders over Http, so a handler
 * returns an ApiResponse in one call. Subclasses are wired up by calling register with a router.
 * The bodyOf extension binds a request body and runs its validator, and the handler calls
 * ensureValid afterwards to reject invalid input.
 */
package com.brarator.web.controllers

import com.brarator.platform.ApiResponse
import com.brarator.web.Binder
import com.brarator.web.Call
import com.brarator.web.Http
import com.brarator.web.Router
import com.brarator.web.abstractions.ICurrentUserAccessor

/**
 * Base for the per-resource controllers. Holds the caller's identity accessor plus small helpers the
 * endpoints share. Each subclass registers its routes in [register].
 */
abstract class ChatControllerBase(private val caller: ICurrentUserAccessor) {
    /** The caller's user id, or null when anonymous. Reads [ICurrentUserAccessor.userId]. @return the calling user's id, or `null` if anonymous. */
    protected fun tryGetUser(): String? = caller.userId

    /** Registers the resource's routes. */
    abstract fun register(router: Router)

    // ---- Response helpers shared by every controller. ----

    protected fun ok(value: Any?): ApiResponse = Http.ok(value)
    protected fun noContent(): ApiResponse = Http.noContent()
    protected fun unauthorized(): ApiResponse = Http.problem(401)
    protected fun notFound(): ApiResponse = Http.problem(404)
    protected fun badRequest(): ApiResponse = Http.problem(400)
    /**
     * The overloads that take a value send it as a JSON body; those without one use Http.problem
     * with just the status.
     */
    protected fun badRequest(value: Any): ApiResponse = Http.json(400, value)
    protected fun conflict(value: Any): ApiResponse = Http.json(409, value)

    /** Like [conflict] but returns 202 Accepted. */
    protected fun accepted(value: Any): ApiResponse = Http.json(202, value)

    /** A bare status with no body. */
    protected fun statusCode(code: Int): ApiResponse = Http.problem(code)

    /** A status with a JSON body. */
    protected fun statusCode(code: Int, value: Any): ApiResponse = Http.json(code, value)

    /**
     * Goes through statusCode, so it takes the same bodiless problem form as 401 and 404.
     */
    protected fun forbidden(): ApiResponse = statusCode(403)

    /** Reads the typed body and validates it when present. */
    protected fun <T> Call.bodyOf(
        typeName: String, xlate: (Binder.Obj) -> T, prep: (T, Call) -> Unit,
        nullable: Boolean = false, param: String = "request",
    ): T? {
        val value = body(param, typeName, nullable, xlate)
        // A null body skips validation, so an absent optional body is returned as null without
        // running the validator.
        if (value != null) prep(value, this)
        return value
    }

    /** The same read called with the Call first: `bodyOf(call, typeName, read, validate)`. */
    @JvmName("bodyOfCall")
    protected fun <T> bodyOf(
        call: Call, typeName: String, xlate: (Binder.Obj) -> T, prep: (T, Call) -> Unit,
        nullable: Boolean = false, param: String = "request",
    ): T? = call.bodyOf(typeName, xlate, prep, nullable, param)
}
