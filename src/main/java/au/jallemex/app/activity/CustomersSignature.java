package au.jallemex.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import au.jallemex.app.R;
import au.jallemex.app.service.UploadImageService;

/**
 * The customer (extras customerName, booking_id, customerContactId, customerId) signs on the
 * screen; save writes the signature as a PNG and queues it as an attachment of the booking
 * (UploadImageService, UploadImageLocation 12).
 */
public class CustomersSignature extends BaseActivity {

    private Pad pad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(getIntent().getStringExtra("customerName"));
        TextView save = new TextView(this);
        save.setText(R.string.save);
        save.setPadding(32, 32, 32, 32);
        save.setOnClickListener(v -> save());
        pad = new Pad(this);
        layout.addView(name);
        layout.addView(pad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(save);
        setContentView(layout);
    }

    private void save() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(pad.getWidth(), 1), Math.max(pad.getHeight(), 1), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        pad.draw(new Canvas(bitmap));
        File file = new File(getCacheDir(), "signature_" + getIntent().getIntExtra("booking_id", 0) + "_"
                + getIntent().getIntExtra("customerContactId", -1) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Could not save the signature", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, UploadImageService.class);
        intent.putExtra("file_uri", Uri.fromFile(file).toString());
        intent.putExtra("bookingID", getIntent().getIntExtra("booking_id", 0));
        intent.putExtra("UploadImageLocation", 12);
        ContextCompat.startForegroundService(this, intent);
        Toast.makeText(this, R.string.uploading, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Draws the finger's strokes.
     */
    static class Pad extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Pad(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            return true;
        }
    }
}
