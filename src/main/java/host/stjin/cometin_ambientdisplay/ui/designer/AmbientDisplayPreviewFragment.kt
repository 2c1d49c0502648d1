package host.stjin.cometin_ambientdisplay.ui.designer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

/**
 * The designer's "Preview" page. It has nothing to set: selecting it makes the designer close the
 * panel and redraw the preview behind it.
 */
class AmbientDisplayPreviewFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return View(requireContext())
    }
}
