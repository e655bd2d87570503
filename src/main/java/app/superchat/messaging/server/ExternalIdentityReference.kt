/*
 * Issuer/subject pair; construction throws IllegalArgumentException if either part fails
 * validation.
 */
package app.superchat.messaging.server

data class ExternalIdentityReference(val issuer:String, val subject:String){init{
 // Appending "/" lets the "/./" check also reject an issuer ending in "/.".
 require(issuer==normalizeIssuer(issuer)&&TrustedIssuer.matches(issuer)&&!issuer.contains("..")&&!"$issuer/".contains("/./")){"principal_issuer_invalid"}
 require(ExternalSubject.matches(subject)){"principal_subject_invalid"}
}}
