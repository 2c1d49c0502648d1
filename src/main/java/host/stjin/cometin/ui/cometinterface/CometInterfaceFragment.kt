package host.stjin.cometin.ui.cometinterface

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.transition.MaterialFadeThrough
import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.R

/**
 * Explains how other apps switch modules on and off through the CometInterface broadcast
 * receiver (reached from the More screen).
 */
class CometInterfaceFragment : BaseSplitFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_cometinterface, container, false)

        //Set marginTop for notched phones
        shiftElementBelowNotch(root.findViewById<LinearLayout>(R.id.frag_cometinterface_LL))

        return root
    }
}
