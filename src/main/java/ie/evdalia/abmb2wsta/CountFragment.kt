/*
 * Shows an area's occupancy. newInstance packs the current count, the limit and the area name into
 * the fragment's arguments. Once the layout is inflated, onViewCreated reads them back and writes
 * the name into a text view and the count into an arc gauge.
 */
package ie.evdalia.abmb2wsta

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.lzyzsd.circleprogress.ArcProgress

class CountFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.count_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments must have been set through newInstance, or these assertions throw.
        val currentIn: Int = arguments!!.getInt(CURRENT_IN)
        val maxAllowed: Int = arguments!!.getInt(MAX_ALLOWED)
        val areaName: String? = arguments!!.getString(AREA_NAME)
        requireView().findViewById<TextView>(R.id.area).text = areaName
        requireView().findViewById<ArcProgress>(R.id.content).apply {
            bottomText = "$currentIn of $maxAllowed"
            // Percent full is computed in floating point so the division does not truncate to
            // zero: 30 of 120 gives 0.25 * 100 = 25. toInt then truncates, so 1 of 3 shows 33.
            setProgress((currentIn.toDouble() / maxAllowed * 100).toInt())
        }
    }

    companion object {
        private const val CURRENT_IN = "CURRENT_IN"
        private const val MAX_ALLOWED = "MAX_ALLOWED"
        private const val AREA_NAME = "AREA_NAME"

        fun newInstance(currentIn: Int, maxAllowed: Int, areaName: String) =
            CountFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(CURRENT_IN, currentIn)
                    putSerializable(MAX_ALLOWED, maxAllowed)
                    putSerializable(AREA_NAME, areaName)
                }
            }
    }
}
