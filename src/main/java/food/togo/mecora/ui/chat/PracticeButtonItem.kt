package food.togo.mecora.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import food.togo.mecora.audio.AudioPlayer
import food.togo.mecora.data.L
import food.togo.mecora.ui.theme.MecoraColors

// Lazy list item: a "Practice" button that stops audio playback and opens practice mode.
private class PracticeButtonItem(
    private val colors: MecoraColors,
    private val showPractice: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
            // Modifier order matters here. The clip comes before the background and the clickable,
            // so the tint and the ripple stay inside the rounded corners. The outer padding is a
            // margin outside the tap area. The inner padding comes after clickable, so it counts
            // as part of the tap area. Playback stops before practice mode opens.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 2.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.purple.copy(alpha = 0.12f))
                    .clickable { AudioPlayer.stop(); showPractice.value = true }
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // A null content description is used because the Text beside the icon already
                // gives the label.
                Icon(Icons.Filled.Mic, null, Modifier.size(17.dp), tint = colors.purple)
                Spacer(Modifier.width(7.dp))
                Text(L("Practice"), fontSize = 13.sp, color = colors.purple, fontWeight = FontWeight.Bold)
            }
    }
}
