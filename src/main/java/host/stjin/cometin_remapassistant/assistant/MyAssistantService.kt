/*
 * Declares the voice interaction service using only the platform base behaviour.
 */
package host.stjin.cometin_remapassistant.assistant

import android.service.voice.VoiceInteractionService

class MyAssistantService : VoiceInteractionService()
