/*
 * Renders the rows of a lesson list: one card per vocabulary word and one pair of dialogue bubbles
 * per round, each picked by a 0-based list index. Audio field names use the 1-based number, so
 * index 0 maps to "word_1_en" or "dialogue_1_you_en". A word card reads AudioPlayer.playingKey and
 * compares it with keys built by v2Key. When the card's own audio is playing, it gets a frame, a
 * purple tint and larger text.
 */
package food.togo.mecora.ui.chat

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import food.togo.mecora.audio.AudioPlayer
import food.togo.mecora.data.V2Course
import food.togo.mecora.data.V2Round
import food.togo.mecora.data.V2Word
import food.togo.mecora.ui.theme.MecoraColors

/**
 * Both renderers share the word list, rounds, course and colors. rounds defaults to empty, so
 * round must only be used when rounds were passed in.
 */
private class V2LessonItemContent(
    private val items: List<V2Word>,
    private val course: V2Course,
    private val colors: MecoraColors,
    private val context: Context,
    private val rounds: List<V2Round> = emptyList(),
) {
    /**
     * Renders the word card at index, which must be within items. For example, index 2 gives num 3
     * and checks the keys for "word_3_en" and "word_3_explanation_cn".
     */
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val w = items[index]
        val num = index + 1
        // The card counts as playing for either the word's English audio or its explanation audio,
        // so it stays highlighted through both.
        val isPlaying =
            AudioPlayer.playingKey == v2Key(course, "word_${num}_en") ||
                AudioPlayer.playingKey == v2Key(course, "word_${num}_explanation_cn")
        // clip comes before the frame and background, so both are drawn inside the rounded shape.
        // padding comes last, so only the content is inset while the long-press area covers the
        // whole card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                // playing-word highlight frame
                .activeFrame(isPlaying, colors.purple)
                .background(if (isPlaying) colors.purple.copy(alpha = 0.14f) else colors.card)
                .copyOnLongPress(context, w.target)
                .padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.Top) {
                NumBadge(num, colors.purple)
                Spacer(Modifier.width(9.dp))
                Column(Modifier.weight(1f)) {
                    // The size animates over 200 ms between 17 and 19.5 sp. Line height follows at
                    // wSize + 5, so it moves from 22 to 24.5 sp.
                    val wSize by animateFloatAsState(
                        if (isPlaying) 19.5f else 17f, tween(200), label = "wSize"
                    )
                    Text(
                        w.target ?: "",
                        color = colors.ink,
                        fontSize = wSize.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = (wSize + 5).sp
                    )
                    // The IPA line is skipped when ipa is null or blank.
                    w.ipa?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = colors.ink3, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.width(8.dp))
                // The native text is capped at 120 dp and wraps. The weighted column takes
                // whatever width is left after this, the spacers and the speaker.
                Text(
                    w.native ?: "",
                    color = colors.ink2,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                    textAlign = TextAlign.End,
                    modifier = Modifier.widthIn(max = 120.dp)
                )
                Spacer(Modifier.width(8.dp))
                // The speaker field is the same "word_N_en" string that the isPlaying check
                // compares.
                V2Speaker(course, "word_${num}_en", w.target ?: "", colors.purple)
            }
            // A blank explanation skips the spacer too, so no gap is left under the row.
            w.explanation?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(7.dp))
                Text(it, color = colors.ink3, fontSize = 12.5.sp, lineHeight = 18.sp)
            }
        }
    }

    @Composable
    fun round(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside rounds, so the caller's item count
        // must not exceed rounds.size.
        val round = rounds[index]
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Audio file names are numbered from 1.
            val idx = index + 1
            V2Bubble(
                course = course,
                fromMe = false,
                text = round.you.target ?: "",
                note = round.you.native ?: "",
                field = "dialogue_${idx}_you_en",
                translation = round.you.explanation,
                links = round.you.linking,
            )
            // Both bubbles share one number; the partner side is shown as fromMe with the "_me_en"
            // field.
            V2Bubble(
                course = course,
                fromMe = true,
                text = round.partner.target ?: "",
                note = round.partner.native ?: "",
                field = "dialogue_${idx}_me_en",
                translation = round.partner.explanation,
                links = round.partner.linking,
            )
        }
    }
}
