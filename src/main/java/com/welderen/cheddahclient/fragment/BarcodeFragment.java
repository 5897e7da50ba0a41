/*
 * getInstance stores the credit's code and value as strings in the fragment's arguments.
 * onCreateView reads them back, draws the code as a QR bitmap and formats the value as currency.
 * Keeping both in the arguments lets the system recreate the fragment from them alone.
 */
package com.welderen.cheddahclient.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welderen.cheddahclient.R;
import com.welderen.cheddahclient.model.Credit;
import com.welderen.cheddahclient.util.Constant;

import java.math.BigDecimal;
import java.text.NumberFormat;

/**
 * Shows the QR code of a credit's code, which the venue scans to redeem it, and its value.
 */
public class BarcodeFragment extends Fragment {

    /**
     * Edge length in pixels of both the QR matrix and the square bitmap drawn from it.
     */
    private static final int SIZE = 300;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_barcode, container, false);
        ImageView barcode = rootView.findViewById(R.id.barcode);
        TextView textValue = rootView.findViewById(R.id.text_value);

        try {
            // Asking for SIZE × SIZE makes ZXing scale the code and its margin to fill exactly
            // that matrix, which the loops below rely on.
            BitMatrix matrix = new QRCodeWriter().encode(getArguments().getString(Constant.CODE), BarcodeFormat.QR_CODE, SIZE, SIZE);
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // Row-major order, as createBitmap expects: pixel (x, y) sits at y * SIZE + x,
                    // e.g. x = 5, y = 2 goes to 605.
                    pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            barcode.setImageBitmap(Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888));
        } catch (WriterException e) {
            // If encoding fails the image stays empty, but the value below is still shown.
            Log.d("barcode", e.getMessage(), e);
        }

        // The value travels as BigDecimal's string, so its digits come back exact; e.g. "2.50"
        // shows as "$2.50 Credit" in a US locale.
        BigDecimal credit = new BigDecimal(getArguments().getString(Constant.DISCOUNT_CREDIT));
        textValue.setText(NumberFormat.getCurrencyInstance().format(credit) + " Credit");
        return rootView;
    }

    public static BarcodeFragment getInstance(Credit credit) {
        BarcodeFragment fragment = new BarcodeFragment();
        Bundle bundle = new Bundle();
        bundle.putString(Constant.CODE, credit.getCode());
        bundle.putString(Constant.DISCOUNT_CREDIT, credit.getCredit().toString());
        fragment.setArguments(bundle);
        return fragment;
    }
}
