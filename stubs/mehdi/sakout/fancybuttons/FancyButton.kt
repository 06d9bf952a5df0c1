// Stand-in for mehdi.sakout.fancybuttons: a plain AppCompat button.
package mehdi.sakout.fancybuttons

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class FancyButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs)
