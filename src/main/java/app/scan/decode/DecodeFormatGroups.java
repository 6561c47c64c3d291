/*
 * Lists the ZXing formats the scanner decodes, in three groups: one-dimensional product and
 * industrial codes, QR Code alone, and Data Matrix alone, so each group can be turned on
 * separately.
 */
package app.scan.decode;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The barcode formats the decoder looks for, in three groups.
 */
public final class DecodeFormatGroups {

    /**
     * Arrays.asList gives a fixed-size list, so adding to it throws. The two singleton lists below
     * cannot be changed at all.
     */
    public static final List<BarcodeFormat> firstGroup = Arrays.asList(
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
            BarcodeFormat.ITF, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);

    public static final List<BarcodeFormat> secondGroup = Collections.singletonList(BarcodeFormat.QR_CODE);

    public static final List<BarcodeFormat> thirdGroup = Collections.singletonList(BarcodeFormat.DATA_MATRIX);
}
