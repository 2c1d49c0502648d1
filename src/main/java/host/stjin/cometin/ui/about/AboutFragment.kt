package host.stjin.cometin.ui.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.transition.MaterialFadeThrough
import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.R

/**
 * About screen (reached from the More screen): app name, version and a short description.
 */
class AboutFragment : BaseSplitFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_about, container, false)

        //Set marginTop for notched phones
        shiftElementBelowNotch(root.findViewById<LinearLayout>(R.id.frag_about_LL))

        // The version is written in, like on the More screen.
        root.findViewById<TextView>(R.id.frag_about_version).text =
            getString(R.string.version_, "2.2.4")

        return root
    }
}
