// Stand-in for the Kotlin Android Extensions' generated accessors of layout fragment_camera_comment
// (the compiler plugin does not run here): one property per view that CameraCommentFragment uses,
// looked up by id in the given view.
package kotlinx.android.synthetic.main.fragment_camera_comment.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import framework.base.R

val View.constraintLayoutWeather: ConstraintLayout get() = findViewById(R.id.constraintLayoutWeather)
val View.recyclerViewSocial: RecyclerView get() = findViewById(R.id.recyclerViewSocial)
val View.buttonCommentCancel: Button get() = findViewById(R.id.buttonCommentCancel)
val View.buttonCommentNext: Button get() = findViewById(R.id.buttonCommentNext)
val View.ratingBar: RatingBar get() = findViewById(R.id.ratingBar)
val View.textViewRatingTitle: TextView get() = findViewById(R.id.textViewRatingTitle)
val View.editTextComment: EditText get() = findViewById(R.id.editTextComment)
