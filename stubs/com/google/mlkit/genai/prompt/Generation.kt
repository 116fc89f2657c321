/*
 * Stand-in for ML Kit GenAI's prompt API, standing for the phone's AICore and Gemini Nano, which no reachable
 * registry serves. It keeps one model status for the phone, starting downloadable: a download reports its
 * progress and leaves the model available; an answer is computed from the prompt, a moment per word, so a
 * running request can be cancelled. A test may set another status or a failing download.
 */
package com.google.mlkit.genai.prompt

import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.FeatureStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow

object Generation {
  private val client = GenerativeModel()

  fun getClient() = client
}

class GenerativeModel internal constructor() {
  @Volatile var status = FeatureStatus.DOWNLOADABLE
  @Volatile var downloadFailure: Exception? = null

  fun checkStatus() = status

  fun download() = flow {
    status = FeatureStatus.DOWNLOADING
    emit(DownloadStatus.DownloadStarted())
    downloadFailure?.let {
      status = FeatureStatus.DOWNLOADABLE
      emit(DownloadStatus.DownloadFailed(it))
      return@flow
    }
    for (bytes in MODEL_BYTES / 4..MODEL_BYTES step MODEL_BYTES / 4) emit(DownloadStatus.DownloadProgress(bytes))
    status = FeatureStatus.AVAILABLE
    emit(DownloadStatus.DownloadCompleted)
  }

  /** Answers by repeating the prompt's last line, up to maxOutputTokens words. */
  suspend fun generateContent(request: GenerateContentRequest): GenerateContentResponse {
    val words = request.text.text.lines().last().split(' ').filter { it.isNotEmpty() }.take(request.maxOutputTokens ?: 512)
    words.forEach { delay(WORD_MILLIS) }
    return GenerateContentResponse(List(request.candidateCount ?: 1) { Candidate(words.joinToString(" ")) })
  }

  private companion object {
    const val MODEL_BYTES = 4_000_000L
    const val WORD_MILLIS = 20L
  }
}

class TextPart(val text: String)

class GenerateContentRequest(val text: TextPart) {
  var temperature: Float? = null
  var candidateCount: Int? = null
  var maxOutputTokens: Int? = null
}

fun generateContentRequest(text: TextPart, init: GenerateContentRequest.() -> Unit) = GenerateContentRequest(text).apply(init)

class GenerateContentResponse(val candidates: List<Candidate>)

class Candidate(val text: String)
