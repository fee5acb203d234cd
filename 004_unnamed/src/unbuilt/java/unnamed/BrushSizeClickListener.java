/*
 * Click handler for one brush-size choice. It applies the size it was built with to the fragment's
 * paint view, then tells the brush observer which view was clicked.
 */
package unnamed;

import android.view.View;

import com.dalvomex.MLDrawingFragment;
import com.dalvomex.MLDrawingFragment$5;

class BrushSizeClickListener implements View.OnClickListener {
    final MLDrawingFragment$5 owner;
    final int brushSize;

    BrushSizeClickListener(MLDrawingFragment$5 owner, int brushSize) {
        this.owner = owner;
        this.brushSize = brushSize;
    }

    @Override
    public void onClick(View v) {
        MLDrawingFragment.getPaintImageView(this.owner.this$0).setBrushSize(this.brushSize);
        MLDrawingFragment.getBrushObserver(this.owner.this$0).notifySelected(v);
    }
}
