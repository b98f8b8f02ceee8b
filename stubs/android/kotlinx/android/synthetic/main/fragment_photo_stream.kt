// Stand-in for the Kotlin Android Extensions' generated accessors of layout fragment_photo_stream
// (the compiler plugin does not run here): one property per view that PhotoStreamCustomFragment
// uses, looked up by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_photo_stream

import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import framework.base.R

val Fragment.swipeRefreshLayout: SwipeRefreshLayout get() = requireView().findViewById(R.id.swipeRefreshLayout)
val Fragment.recyclerViewPhotoStream: RecyclerView get() = requireView().findViewById(R.id.recyclerViewPhotoStream)
val Fragment.constraintLayoutRoot: ConstraintLayout get() = requireView().findViewById(R.id.constraintLayoutRoot)
val Fragment.imageViewBackground: ImageView get() = requireView().findViewById(R.id.imageViewBackground)
val Fragment.frameLayoutHolder: FrameLayout get() = requireView().findViewById(R.id.frameLayoutHolder)
