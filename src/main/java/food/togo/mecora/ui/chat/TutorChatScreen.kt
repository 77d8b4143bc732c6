/*
 * Renders a full-screen tutor chat in Compose: a header, a scrolling message list and a composer,
 * all reading and writing one ChatVM that is remembered per tutor id. The screen reads
 * vm.messages, vm.sending, vm.draft and vm.canSend to decide what to show, and sends through
 * vm.send after clearing focus. Each message goes through TutorMsgRow, which picks a layout by
 * ChatMsg subtype. Tutor replies hand each option to TutorAnswerCard together with the links
 * stored under that option's index in m.linking.
 */
package food.togo.mecora.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import food.togo.mecora.AppConfig
import food.togo.mecora.data.AnswerOption
import food.togo.mecora.data.AppState
import food.togo.mecora.data.L
import food.togo.mecora.data.Lang
import food.togo.mecora.data.Store
import food.togo.mecora.data.Tutor
import food.togo.mecora.data.V2Link
import food.togo.mecora.ui.theme.MecoraTheme

/// Full-screen 1:1 chat with a tutor, backed by its own ChatVM.
@Composable
fun TutorChatScreen(store: Store, tutor: Tutor, onBack: () -> Unit) {
    val c = MecoraTheme.current
    val scope = rememberCoroutineScope()
    // One VM per tutor, scoped to this screen. Keyed on the id so a new
    // tutor gets a fresh VM.
    val vm = remember(tutor.id) { ChatVM(category = null, tutor = tutor, lessonTitle = { "" }, scope = scope) }
    val listState = rememberLazyListState()
    val focusManager = LocalFocusManager.current

    // Scroll to the latest line whenever the thread or typing state changes.
    val threadSize = vm.messages.size
    val typing = vm.sending
    LaunchedEffect(threadSize, typing) {
        // This counts list items rather than messages, because the intro and the typing indicator
        // are items too. For example, 3 messages plus the typing indicator give 4 items, so it
        // scrolls to index 3, the indicator. On an empty list last is -1 and no scroll happens.
        val last = listState.layoutInfo.totalItemsCount - 1
        if (last >= 0) listState.animateScrollToItem(last)
    }

    // imePadding on the outer column shrinks the layout above the keyboard, so the weighted list
    // gives up the space and the composer stays visible.
    Column(Modifier.fillMaxSize().background(c.bg).imePadding()) {
        // Back header: ← [avatar] name flag + tag. Sits under the status bar.
        Row(
            Modifier.fillMaxWidth().background(c.card).statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back",
                modifier = Modifier.size(26.dp).clip(RoundedCornerShape(50)).clickable { onBack() },
                tint = c.purple,
            )
            Spacer(Modifier.width(8.dp))
            // ifEmpty { null } turns an empty image path into null, so neither the avatar nor its
            // spacer is drawn.
            tutor.image.ifEmpty { null }?.let {
                AsyncImage(
                    AppConfig.absolute(it), contentDescription = tutor.name,
                    modifier = Modifier.size(34.dp).clip(CircleShape), contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(9.dp))
            }
            Column {
                // trim drops the dangling space when the flag is empty.
                Text("${tutor.name} ${tutor.flag}".trim(), color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                tutor.tag.ifEmpty { null }?.let { Text(it, color = c.ink3, fontSize = 12.sp, maxLines = 1) }
            }
        }

        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(), state = listState,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The intro appears only for an empty, idle thread. Once the first send starts, the
            // typing indicator takes its place.
            if (vm.messages.isEmpty() && !vm.sending) item { tutorIntro(tutor, c) }
            items(vm.messages) { m -> TutorMsgRow(m) }
            if (vm.sending) item { typingIndicator(c) }
        }

        // Composer: closes the keyboard the instant you send (Enter or the
        // button) so the reply isn't sitting behind it.
        Row(
            Modifier.fillMaxWidth().background(c.card).navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
        ) {
            // Enter in the field and the send button run the same clear-focus-then-send sequence
            // with the current draft.
            ComposerField(vm.draft, { vm.draft = it }, vm.canSend, send = {
                focusManager.clearFocus(); vm.send(vm.draft)
            }, Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            // While canSend is false, the button is drawn in c.line and its click is disabled, so
            // an empty or in-flight draft cannot be sent from here.
            Box(
                Modifier.size(42.dp).clip(CircleShape)
                    .background(if (vm.canSend) c.purple else c.line)
                    .clickable(enabled = vm.canSend) { focusManager.clearFocus(); vm.send(vm.draft) },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", modifier = Modifier.size(18.dp), tint = Color.White) }
        }
    }
}

/// One tutor-chat row: mine on the right, the tutor's reply on the left with
/// its option cards below.
@Composable
internal fun TutorMsgRow(m: ChatMsg) {
    val c = MecoraTheme.current
    when (m) {
        // Course cards aren't shown in the tutor thread.
        is ChatMsg.CourseCard -> Unit
        is ChatMsg.Me -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Own messages are capped at 300.dp wide and wrap inside the purple bubble.
            Text(
                m.text, modifier = Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(18.dp))
                    .background(c.purple).padding(horizontal = 14.dp, vertical = 10.dp),
                color = Color.White, fontSize = 14.5.sp,
            )
        }
        is ChatMsg.Tutor -> Column(horizontalAlignment = Alignment.Start) {
            if (m.text.isNotEmpty()) {
                Row(
                    Modifier.widthIn(max = 330.dp)
                        .clip(RoundedCornerShape(18.dp)).background(c.card).padding(start = 14.dp, top = 11.dp, end = 8.dp, bottom = 11.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f, fill = false) lets the text column take only the width it needs
                    // while still leaving room for the speaker next to it.
                    Column(Modifier.weight(1f, fill = false)) {
                        // No `linking` → empty links → plain Text.
                        val replyLinks = m.linking["reply"] ?: emptyList()
                        Text(replyText(m.text, m.targetReply, replyLinks), color = c.ink, fontSize = 14.5.sp)
                        // Unlike replyLinks, this stays nullable, so hints are built only when a
                        // "reply" entry exists. A null targetReply is passed as an empty string,
                        // and a null result from linkHints skips the hint line.
                        val hintLinks = m.linking["reply"]
                        hintLinks?.let { linkHints(m.targetReply ?: "", it, false) }?.let {
                            Text(it, color = c.ink3, fontSize = 11.5.sp, modifier = Modifier.padding(top = 3.dp), lineHeight = 16.sp)
                        }
                    }
                    Spacer(Modifier.width(6.dp))
                    // The speaker key is "reply:" plus the first 24 characters of the reply. A
                    // 10-character reply uses its whole text, so two replies that share their
                    // first 24 characters get the same key.
                    TtsSpeaker("reply:${m.text.take(24)}", m.text, c.purple)
                }
            }
            // A voice reply's verdict on the learner's pronunciation, with its note.
            m.pronVerdict?.let { v ->
                Text(
                    L("Pronunciation") + ": " + listOfNotNull(v, m.pronNote).joinToString(" · "),
                    Modifier.padding(start = 6.dp, top = 4.dp), color = c.purple, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // Show every option, each with its per-word hint/link treatment.
            m.options.forEachIndexed { i, o ->
                Spacer(Modifier.height(8.dp))
                // Option links are keyed by the option's position as a string, so the second
                // option reads m.linking["1"] next to the "reply" entry. A missing key gives an
                // empty list, which shows plain text.
                val optLinks = m.linking[i.toString()] ?: emptyList()
                TutorAnswerCard(o, optLinks)
            }
        }
        is ChatMsg.Time -> Text(
            m.text, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            color = c.ink3, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        )
        is ChatMsg.Tip -> Text(
            m.text, modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
            color = c.ink3, fontSize = 12.5.sp,
        )
    }
}

/// One reply option card with its per-word link hints, translation and explanation.
@Composable
private fun TutorAnswerCard(o: AnswerOption, links: List<V2Link> = emptyList()) {
    val c = MecoraTheme.current
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.purpleSoft).padding(13.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When the English text is empty, the weighted Spacer still fills the row, so the card
            // keeps its width without text or a speaker.
            if (o.en.isNotEmpty()) Text(linkedText(o.en, links, false), modifier = Modifier.weight(1f), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            else Spacer(Modifier.weight(1f))
            // This speaker uses Lang.learningSpeech() as its voice, while the reply speaker above
            // passes no voice. The key is the option's full English text.
            if (o.en.isNotEmpty()) { Spacer(Modifier.width(8.dp)); TtsSpeaker("ans:${o.en}", o.en, c.purple, voice = Lang.learningSpeech()) }
        }
        // Hints are computed even when o.en is empty. A null result from linkHints simply adds no
        // line.
        linkHints(o.en, links, false)?.let {
            Text(it, color = c.ink3, fontSize = 11.5.sp, lineHeight = 16.sp)
        }
        // The translation shows only when it is non-empty and AppState.showTranslations is on at
        // composition time.
        if (o.cn.isNotEmpty() && AppState.showTranslations) Text(o.cn, color = c.purple, fontSize = 13.sp)
        // The 3.dp spacer is added only together with the explanation, so cards without one end
        // right after the translation.
        if (o.explain.isNotEmpty()) { Spacer(Modifier.height(3.dp)); Text(o.explain, color = c.ink3, fontSize = 12.sp) }
    }
}
