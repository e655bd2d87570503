/*
 * Names each message action, declared in the same order messageActionOrder lists them.
 */
package app.superchat

enum class MessageActionId { Reply, Forward, Copy, Edit, Select, More, Delete, Retry }
