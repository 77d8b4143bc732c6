package food.togo.mecora.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import food.togo.mecora.data.Lesson
import food.togo.mecora.data.Word
import kotlin.jvm.internal.Ref

// Item content for the word list: one WordCard per word.
private class WordCardContentLambda(
    private val items: List<Word>,
    private val activeWord: Ref.IntRef,
    private val activeSentence: Ref.ObjectRef<String?>,
    private val clipFor: (index: Int) -> Unit,
    // Sentences for each word, keyed by the word's index.
    private val wordSentenceMap: SnapshotStateMap<Int, List<SentenceOption>>,
    private val lesson: Lesson,
    private val lessonSentences: List<SentenceOption>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
    ) {
        val index = p2
            val w = items[index]
            // activeWord and activeSentence are plain Refs, not snapshot state. Their values are
            // read only when this item recomposes. A word missing from wordSentenceMap gets an
            // empty list. Each remember keeps its action instance until one of its keys changes.
            WordCard(
                w, index,
                activeWord.element,
                activeSentence.element,
                clipFor,
                wordSentenceMap[index] ?: emptyList(),
                remember(index, clipFor, w, lesson) { WordCardAction(index, clipFor, w, lesson) },
                remember(clipFor, lessonSentences) { WordCardSentenceAction(clipFor, lessonSentences) },
            )
    }
}
