/*
 * Encodes a string as a QR code with ZXing's Encoder and then scales its module grid into a
 * BitMatrix at least as large as the requested size. encode checks the input, reads the error
 * correction and margin hints (defaults L and 4 modules) and passes the result to renderMatrix.
 */
package qrcode.writer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

public final class QrCodeWriter implements Writer {

	public static BitMatrix renderMatrix(QRCode code, int width, int height, int margin) {
		ByteMatrix matrix = code.getMatrix();
		if (matrix == null)
			throw new IllegalStateException();

		int matrixWidth = matrix.getWidth();
		int matrixHeight = matrix.getHeight();
		// The margin is added on both sides: 21 modules with a margin of 4 give 29.
		int codeWidth = matrixWidth + (margin << 1);
		int codeHeight = matrixHeight + (margin << 1);
		// A size smaller than the code, including 0, grows to the code size, and the scale then
		// becomes 1.
		int outputWidth = Math.max(width, codeWidth);
		int outputHeight = Math.max(height, codeHeight);

		// The scale is an integer. For a 100 by 100 request and a 29-module code, multiple is 3,
		// the grid is 63 pixels wide and the padding is (100 − 63) / 2 = 18, which centres it; the
		// margin changes only the scale.
		int multiple = Math.min(outputWidth / codeWidth, outputHeight / codeHeight);
		int leftPadding = (outputWidth - matrixWidth * multiple) / 2;
		int topPadding = (outputHeight - matrixHeight * multiple) / 2;

		BitMatrix output = new BitMatrix(outputWidth, outputHeight);

		for (int inputY = 0, outputY = topPadding; inputY < matrixHeight; inputY++, outputY += multiple) {
			for (int inputX = 0, outputX = leftPadding; inputX < matrixWidth; inputX++, outputX += multiple) {
				if (matrix.get(inputX, inputY) == 1) {
					// Each dark module becomes a filled square of multiple by multiple pixels.
					output.setRegion(outputX, outputY, multiple, multiple);
				}
			}
		}
		return output;
	}

	@Override
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
		return encode(contents, format, width, height, null);
	}

	@Override
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints)
			throws WriterException {
		if (contents.isEmpty()) {
			throw new IllegalArgumentException("Found empty contents");
		}
		if (format != BarcodeFormat.QR_CODE) {
			throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
		}
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
		}

		ErrorCorrectionLevel correctionLevel = ErrorCorrectionLevel.L;
		int quietzoneSize = 4;
		if (hints != null) {
			if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
				// Going through toString lets the hint be either an ErrorCorrectionLevel or its
				// name as a string.
				correctionLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
			}
			if (hints.containsKey(EncodeHintType.MARGIN)) {
				quietzoneSize = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
			}
		}

		QRCode code = Encoder.encode(contents, correctionLevel, hints);
		return renderMatrix(code, width, height, quietzoneSize);
	}

}
