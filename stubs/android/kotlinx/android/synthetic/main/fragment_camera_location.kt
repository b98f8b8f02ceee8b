// Stand-in for the Kotlin Android Extensions' generated accessors of layout fragment_camera_location
// (the compiler plugin does not run here): one property per view that CameraLocationFragment uses,
// looked up by id in the given view.
package kotlinx.android.synthetic.main.fragment_camera_location.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import framework.base.R

val View.linearLayoutNewStream: LinearLayout get() = findViewById(R.id.linearLayoutNewStream)
val View.recyclerViewLocation: RecyclerView get() = findViewById(R.id.recyclerViewLocation)
val View.textViewLocationTitle: TextView get() = findViewById(R.id.textViewLocationTitle)
val View.editTextSearch: EditText get() = findViewById(R.id.editTextSearch)
val View.buttonLocationCancel: Button get() = findViewById(R.id.buttonLocationCancel)
val View.buttonLocationNext: Button get() = findViewById(R.id.buttonLocationNext)
