/*
 * Pairs composer text with its mention ranges after selection or normalization.
 */
package app.superchat

import app.superchat.messaging.domain.MentionDto

internal data class AndroidMentionSelection(val text: String, val mentions: List<MentionDto>)
