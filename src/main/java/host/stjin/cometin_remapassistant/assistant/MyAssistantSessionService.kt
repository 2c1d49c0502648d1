/*
 * Hands the platform a new MyAssistantSession, with this service as its context, for each
 * requested session.
 */
package host.stjin.cometin_remapassistant.assistant

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class MyAssistantSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession {
        return MyAssistantSession(this)
    }
}
