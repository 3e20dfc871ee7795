/*
 * Turns machine-readable codes from the server protocol into Russian text for the phone's user:
 * explain covers error and setup codes, and statusLabel covers message send states. Both are pure
 * string lookups with no shared state, so the order of calls does not matter. Only the
 * rate_limited branch uses retryAfterSeconds. A value of 30 produces a message naming 30 seconds,
 * while null, 0 or a negative value produces the wording that asks the user to wait a few minutes.
 * The three grant codes share one message.
 */
package app.calsario.protocol

/** Russian explanations by structured protocol code only. Unknown: generic safe text. */
fun explain(code: String, retryAfterSeconds: Int? = null): String = when (code) {
    "unauthenticated" -> "Сессия телефона закончилась. Приложение запросит новую. Если не поможет, подключите телефон заново."
    "quota_exceeded" -> "Сообщение длиннее, чем разрешил сервер. Оно не отправлено."
    "sms_permission" -> "Без разрешения на SMS телефон не сможет отправлять сообщения. Нажмите «Разрешить SMS»."
    "key_bound" -> "Этот QR уже использован другим телефоном. Создайте новый."
    "rate_limited" -> if (retryAfterSeconds != null && retryAfterSeconds > 0) "Слишком много попыток. Подождите ${retryAfterSeconds} с и создайте новый QR." else "Слишком много попыток. Подождите несколько минут и создайте новый QR."
    "expired" -> "Код подключения истёк. В кабинете создайте новый QR. Это занимает меньше минуты."
    "sim_ambiguous" -> "На телефоне несколько SIM, а сервер не сказал, какую использовать. Обновите сервер или оставьте одну активную SIM."
    "radio_off" -> "Радио телефона выключено. Выключите режим полёта."
    "waiting_confirmation" -> "На странице кабинета с QR сама появится кнопка «Да, подключить мой телефон». Нажмите её. Имя аккаунта там и здесь должно совпадать."
    "invalid_token" -> "Код не подошёл. Создайте новый QR и не пересылайте его другим людям."
    "qr_invalid" -> "Это не код подключения. В кабинете откройте «Ручное подключение» и скопируйте весь текст QR."
    "consumed" -> "Этот QR уже потрачен. Создайте новый."
    "server_insecure" -> "Обычный кабинет работает только по HTTPS. Незащищённый адрес можно указать только для своего тестового сервера."
    "sim_missing" -> "Нужная SIM не найдена. Вставьте карту, с которой подключали телефон, и откройте приложение ещё раз."
    "clock" -> "Не удалось сверить время с сервером. Проверьте интернет и автоматическую дату в настройках телефона."
    "server_invalid" -> "Адрес сервера не подходит. Оставьте https://cabinet.example, если это обычный кабинет."
    "grant_closed", "grant_window", "grant_overlap" -> "Сервер сейчас не разрешает новую отправку с этого телефона. Подождите или проверьте телефон в кабинете."
    "confirmation_required" -> "Телефон ещё не подтверждён. В кабинете нажмите «Да, подключить мой телефон»."
    "not_entitled" -> "Телефон подключён, но отправка ещё не разрешена. В кабинете включите место этого телефона."
    "account_inactive" -> "Аккаунт ещё не активен. Дождитесь подтверждения почты и одобрения в кабинете."
    "revoked" -> "Доступ этого телефона закрыт в кабинете. Подключите его новым QR."
    "no_service" -> "Сеть оператора недоступна. Проверьте SIM, режим полёта и баланс номера."
    else -> "Не получилось. Проверьте интернет и повторите шаг."
}

/**
 * The status string must match exactly, including case, so "Sent" or an unlisted value such as
 * "queued" falls to the else branch and is shown as in progress. The same word can mean different
 * things in the two functions: "expired" here is a send that ran out of time, while in explain it
 * is a connection code that has expired.
 */
fun statusLabel(status: String) = when (status) {
    "started" -> "Передано телефону"; "sending" -> "Отправляется"; "sent" -> "Отправлено оператору"; "delivered" -> "Доставлено"; "failed" -> "Не отправлено"; "expired" -> "Время вышло"; "unknown" -> "Результат неизвестен"; "granted" -> "Сервер разрешил отправку"; "seen" -> "Задание получено"; "cancelled" -> "Отменено"; else -> "В работе"
}
