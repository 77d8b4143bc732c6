package food.togo.mecora.ui.chat

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import food.togo.mecora.AppConfig
import food.togo.mecora.audio.AudioPlayer
import food.togo.mecora.data.L
import food.togo.mecora.data.Lang
import food.togo.mecora.data.Session
import food.togo.mecora.data.Tutor
import food.togo.mecora.ui.theme.MecoraColors
import food.togo.mecora.ui.theme.MecoraTheme

/** The chat's text field: a rounded box with a placeholder; the keyboard's Send runs [send] when [canSend]. */
@Composable
fun ComposerField(
    value: String,
    onValueChange: (String) -> Unit,
    canSend: Boolean,
    send: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = MecoraTheme.current
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = TextStyle(color = c.ink, fontSize = 15.sp),
        cursorBrush = SolidColor(c.purple),
        maxLines = 4,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
        keyboardActions = KeyboardActions(onSend = { if (canSend) send() }),
        decorationBox = { inner ->
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(21.dp)).background(c.bg)
                    .padding(horizontal = 16.dp, vertical = 11.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (value.isEmpty()) Text(L("Type a message…"), color = c.ink3, fontSize = 15.sp)
                inner()
            }
        },
    )
}

/** Speaker button: speaks [text] through the TTS voice under [key]; a tap while it plays stops it. */
@Composable
fun TtsSpeaker(key: String, text: String, tint: Color, voice: String = Lang.speechForText(text)) {
    val playing = AudioPlayer.playingKey == key
    Box(
        Modifier.size(26.dp).clip(CircleShape).clickable {
            if (playing) AudioPlayer.stop() else AudioPlayer.speakText(key, text, Session.voiceId, voice)
        },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (playing) Icons.Filled.Stop else Icons.AutoMirrored.Filled.VolumeUp,
            contentDescription = if (playing) "Stop" else "Play",
            modifier = Modifier.size(18.dp), tint = tint,
        )
    }
}

/** Intro card of an empty tutor thread: avatar, name, tag and the tutor's call to action. */
@Composable
fun tutorIntro(tutor: Tutor, c: MecoraColors) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (tutor.image.isNotEmpty()) {
            AsyncImage(
                AppConfig.absolute(tutor.image), contentDescription = tutor.name,
                modifier = Modifier.size(72.dp).clip(CircleShape), contentScale = ContentScale.Crop,
            )
        } else if (tutor.face.isNotEmpty()) {
            Text(tutor.face, fontSize = 48.sp)
        }
        Spacer(Modifier.height(10.dp))
        Text("${tutor.name} ${tutor.flag}".trim(), color = c.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (tutor.tag.isNotEmpty()) Text(tutor.tag, color = c.ink3, fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(
            tutor.cta.ifEmpty { L("Ask me anything") },
            color = c.ink2, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
    }
}

/** The tutor's "typing" bubble: three dots that pulse in turn. */
@Composable
fun typingIndicator(c: MecoraColors) {
    val t = rememberInfiniteTransition(label = "typing")
    val phase by t.animateFloat(0f, 3f, infiniteRepeatable(tween(900), RepeatMode.Restart), label = "dots")
    Row(
        Modifier.clip(RoundedCornerShape(18.dp)).background(c.card).padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        repeat(3) { i ->
            Box(
                Modifier.size(7.dp).alpha(if (phase.toInt() == i) 1f else 0.35f)
                    .clip(CircleShape).background(c.ink3),
            )
        }
    }
}
