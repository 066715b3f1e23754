package net.synoto.android.render;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import net.synoto.lothianbuses.R;

/**
 * Full-screen view of a ticket's photo ID. Extras: "bitmap", the image; "activity-width-px", the
 * width to show it at (the image keeps its proportions); "StyleAccessibilityLabel", optional.
 * Tapping closes it.
 */
public class ImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_activity_layout);

        Bitmap bitmap = getIntent().getParcelableExtra("bitmap");
        // Is 0 when the extra is absent, which keeps the layout's own size.
        float widthPx = getIntent().getFloatExtra("activity-width-px", 0);

        ImageView imageView = findViewById(R.id.zoomed_image);
        // A missing bitmap shows no image and skips resizing.
        imageView.setImageBitmap(bitmap);

        String label = getIntent().getStringExtra("StyleAccessibilityLabel");
        if (label != null) {
            imageView.setContentDescription(label);
        }

        if (bitmap != null && widthPx > 0) {
            imageView.getLayoutParams().width = (int) widthPx;
            // Height keeps the bitmap's proportions: a 400x300 image shown 1080 wide gets a height
            // of 1080 * 300 / 400 = 810.
            imageView.getLayoutParams().height = (int) (widthPx * bitmap.getHeight() / bitmap.getWidth());
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
