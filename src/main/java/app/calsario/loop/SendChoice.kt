/*
 * Outcomes of chooseSend, which GatewayLoop.dispatch maps to status strings.
 */
package app.calsario.loop

enum class SendChoice { Send, Wait, Expired, Untrusted, AlreadyStarted }
