package com.priveno.chat.data.snc

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Извлекает время из заголовка Date каждого HTTP-ответа сервера
 * и передаёт его в [ClockSync] для обновления смещения часов.
 *
 * Метод: RTT-корректировка — берём середину между моментом посылки запроса
 * и моментом получения ответа как x_mid и вычисляем offset = server_time - x_mid.
 */
class ClockSyncInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // The midpoint of t0 and t1 is taken as the moment the server stamped Date. With t0=1000
        // and t1=1400, the sample is paired with 1200 ms.
        val t0 = System.currentTimeMillis()
        val response = chain.proceed(chain.request())
        val t1 = System.currentTimeMillis()

        // getDate returns null when Date is missing or unparsable. No sample is recorded then.
        val dateHeader = response.headers.getDate("Date")
        if (dateHeader != null) {
            ClockSync.recordSample(dateHeader.time, (t0 + t1) / 2)
        }
        return response
    }
}
