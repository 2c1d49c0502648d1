/*
 * Fragment that inflates a layout and reveals its hidden section three seconds later, through a
 * Handler shared by onCreateView, onPause and onResume. On first start, both onCreateView and
 * onResume post the reveal, so it is queued twice; each run only sets the section to VISIBLE. The
 * report button builds an issue report labelled with the module_loader string.
 */
package host.stjin.cometin.ui

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.R

class EmptyModule : BaseSplitFragment() {
    /**
     * Handler() with no looper argument binds to the looper of the thread that creates the
     * fragment, and the delayed reveals run on that thread.
     */
    val handler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_empty_module, container, false)

        // The lambda captures root from this call, so findViewById runs against this inflated
        // layout after the 3000 ms delay.
        handler.postDelayed({
            val empty_module_LL: LinearLayout = root.findViewById(R.id.empty_module_LL)
            empty_module_LL.visibility = View.VISIBLE
        }, 3000)

        val empty_module_report_button: MaterialButton = root.findViewById(R.id.empty_module_report_button)
        empty_module_report_button.setOnClickListener {
            reportIssueIntent(
                requireContext(),
                requireContext().resources.getString(R.string.module_loader)
            )
        }

        return root
    }


    override fun onPause() {
        super.onPause()
        // Passing null drops every pending callback, so the delayed reveal does not run while the
        // fragment is paused; onResume posts it again.
        handler.removeCallbacksAndMessages(null);
    }

    override fun onResume() {
        super.onResume()
        // view is null when no view has been created or it has already been destroyed; returning
        // here avoids posting a reveal with no layout.
        val root = view ?: return
        handler.postDelayed({
            val empty_module_LL: LinearLayout = root.findViewById(R.id.empty_module_LL)
            empty_module_LL.visibility = View.VISIBLE
        }, 3000)
    }
}
