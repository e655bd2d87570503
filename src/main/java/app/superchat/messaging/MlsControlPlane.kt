/*
 * Upper bounds for MLS control traffic: the length of the base64url message string and the number
 * of recipients.
 */
package app.superchat.messaging

const val MaxMlsControlMessageBase64UrlLength = 1_400_000

const val MaxMlsControlRecipients = 1_000
