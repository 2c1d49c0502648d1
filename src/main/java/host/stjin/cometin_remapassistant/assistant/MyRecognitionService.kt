package host.stjin.cometin_remapassistant.assistant

import android.content.Intent
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

/**
 * The platform binds a voice-interaction service only if it names a recognition service
 * (res/xml/remapassistant_voice_interaction.xml). This module does no speech recognition: every
 * request is answered with "no match".
 */
class MyRecognitionService : RecognitionService() {
    override fun onStartListening(recognizerIntent: Intent?, listener: Callback?) {
        listener?.error(SpeechRecognizer.ERROR_NO_MATCH)
    }

    override fun onCancel(listener: Callback?) {
    }

    override fun onStopListening(listener: Callback?) {
    }
}
