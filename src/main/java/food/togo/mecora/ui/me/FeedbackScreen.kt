/*
 * Shows a feedback form where a signed-in user writes a message, attaches up to three photos and
 * sends them. On send, each photo first goes through uploadImage, which runs on the IO dispatcher
 * and returns a URL or null. The trimmed text and the collected URLs then go out in one
 * Net.api.feedback call. The remembered state values body, images, sending, done and error decide
 * which hint, message and button look appear on each recomposition. A user with no Session.token
 * sees only a sign-in prompt.
 */
package food.togo.mecora.ui.me

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import food.togo.mecora.data.L
import food.togo.mecora.data.Session
import food.togo.mecora.net.FeedbackRequest
import food.togo.mecora.net.FeedbackResponse
import food.togo.mecora.net.Net
import food.togo.mecora.ui.theme.MecoraTheme
import food.togo.mecora.ui.theme.hex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@Composable
fun FeedbackBody() {
    val t = MecoraTheme.current
    // With no token, the prompt is drawn and the function returns early, so none of the form state
    // or the picker is created in that composition.
    if (Session.token == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                Modifier.padding(30.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(L("Sign in to send a message"), color = t.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(L("Only signed-in accounts can contact the team."), color = t.ink3, fontSize = 13.5.sp)
            }
        }
        return
    }

    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These values use remember, so they survive recomposition but are not saved across a
    // configuration change.
    var body by remember { mutableStateOf("") }
    var images by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var sending by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The picker passes null when the user cancels. The limit of three is checked here as well as
    // by hiding the add tile, so with two photos a pick adds a third and the tile then disappears.
    val picker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        if (uri != null && images.size < 3) images = images + uri
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(L("Your message"), color = t.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        BasicTextField(
            value = body,
            onValueChange = { body = it; error = null; done = false },
            modifier = Modifier
                .fillMaxWidth().heightIn(min = 130.dp)
                .clip(RoundedCornerShape(14.dp)).background(t.card).padding(14.dp),
            textStyle = TextStyle(color = t.ink, fontSize = 15.sp),
            cursorBrush = SolidColor(t.purple),
            decorationBox = { inner ->
                if (body.isEmpty()) Text(L("Tell us what's on your mind…"), color = t.ink3, fontSize = 15.sp)
                inner()
            },
        )

        Spacer(Modifier.height(16.dp))
        Text(L("Photos") + "  (${images.size}/3)", color = t.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each remove button captures its own index and builds a new list without it; for
            // example, tapping the button on index 1 of [a, b, c] leaves [a, c]. Assigning a new
            // list is what triggers recomposition.
            images.forEachIndexed { idx, uri ->
                Box(Modifier.size(84.dp).clip(RoundedCornerShape(12.dp)).background(t.card), contentAlignment = Alignment.TopStart) {
                    AsyncImage(model = uri, contentDescription = "photo", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    Box(
                        Modifier.align(Alignment.TopEnd).padding(4.dp).size(20.dp).clip(RoundedCornerShape(50))
                            .background(Color.Black.copy(alpha = 0.55f))
                            .clickable { images = images.filterIndexed { i, _ -> i != idx } },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.Close, "remove", tint = Color.White, modifier = Modifier.size(13.dp)) }
                }
            }
            // The add tile is shown only while fewer than three photos are attached.
            if (images.size < 3) {
                Box(
                    Modifier.size(84.dp).clip(RoundedCornerShape(12.dp)).background(t.purpleSoft)
                        .clickable { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Add, "add", tint = t.purple, modifier = Modifier.size(26.dp)) }
            }
        }

        error?.let { Spacer(Modifier.height(12.dp)); Text(it, color = hex("E24C4C"), fontSize = 13.sp) }
        if (done) { Spacer(Modifier.height(12.dp)); Text(L("Sent — thank you!"), color = hex("22B07D"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }

        Spacer(Modifier.height(20.dp))
        // The body must hold text other than whitespace, so "   " trims to empty and the button
        // stays disabled. It is also disabled while a send is running, which blocks a second tap.
        val canSend = body.trim().isNotEmpty() && !sending
        Box(
            Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(15.dp))
                .background(if (canSend) t.purple else t.purple.copy(alpha = 0.4f))
                .clickable(enabled = canSend) {
                    // These flags are reset before the coroutine starts, so the spinner shows and
                    // old messages clear right away.
                    sending = true; error = null; done = false
                    scope.launch {
                        // Uploads run one after another. A failed upload yields null and
                        // mapNotNull drops it, so the feedback still goes out with fewer links;
                        // for example, three photos with the second failing send two URLs.
                        val urls = images.mapNotNull { uploadImage(ctx, it) }
                        // Any exception from the request is logged and turned into a null
                        // response, so it ends up on the error branch below and does not reach the
                        // scope.
                        val resp: FeedbackResponse? = try {
                            Net.api.feedback(FeedbackRequest(body.trim(), urls))
                        } catch (e: Exception) {
                            Log.w("Feedback", "send failed", e)
                            null
                        }
                        sending = false
                        // Success needs a non-null response with ok set, and it clears the form.
                        // Any other outcome shows the server's error text, or a localized fallback
                        // when that text is absent or the request threw.
                        if (resp != null && resp.ok) { done = true; body = ""; images = emptyList() }
                        else error = resp?.error ?: L("Couldn't send. Please try again.")
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The spinner replaces the label for as long as sending is true.
            if (sending) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White)
            else Text(L("Send"), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Read a picked image and upload it; returns the uploaded URL, or null on failure. */
internal suspend fun uploadImage(ctx: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    // Any failure in this block, whether reading the image or uploading it, ends up as a null
    // result and is never thrown to the caller.
    try {
        // If the content resolver gives no stream, the function returns null early. Otherwise it
        // reads the whole image into memory before uploading it.
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext null
        val part = MultipartBody.Part.createFormData(
            "file", "image.jpg", bytes.toRequestBody("image/*".toMediaType()),
        )
        Net.api.upload(part).url
    } catch (e: Exception) {
        // The failure is logged here, and the null return lets the caller's mapNotNull skip this
        // photo.
        Log.w("Feedback", "upload failed", e)
        null
    }
}
