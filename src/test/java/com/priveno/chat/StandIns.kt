package com.priveno.chat

import com.priveno.stub.server.StubServer
import java.nio.file.Files

/** One stand-in server for the whole test JVM; every host the app names points at it. */
object StandIns {
    val server: StubServer by lazy {
        StubServer(Files.createTempDirectory("stub-server").toFile()).also {
            it.start()
            System.setProperty("priveno.hosts", it.baseUrl)
        }
    }
}
