/*
 * Displays one denial message. newInstance stores the text in the fragment's arguments under a
 * private key, and onViewCreated reads it back into the exitmessage text view after the layout
 * exists.
 */
package ie.evdalia.abmb2wsta

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class DeniedFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.denied_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both assertions throw if the fragment was built without newInstance or the key is
        // missing.
        val message: String = arguments!!.getString(ERROR_MESSAGE)!!
        requireView().findViewById<TextView>(R.id.exitmessage).text = message

    }

    companion object {
        private const val ERROR_MESSAGE = "ERROR_MESSAGE"

        fun newInstance(message: String) =
            DeniedFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ERROR_MESSAGE, message)
                }
            }
    }
}
