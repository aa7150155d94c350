// Stand-in support, not app code: a MockWebServer on the loopback address of the host it stands in
// for (stubs/hosts), port 443 over TLS, answering each request through its stand-in's own state.
package com.meldenor.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

fun tlsServer(host: String, answer: (RecordedRequest) -> MockResponse): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
    }
    useHttps(StubTls.serverSocketFactory, false)
    start(StubTls.addressOf(host), 443)
}

fun jsonResponse(body: Any, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
