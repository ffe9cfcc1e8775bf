package qrcode.writer;

import e9.f_2;

import java.util.Map;

import s8.c_2;
import s8.g_2;

import v8.b_2;

public final class QrCodeWriter implements g_2 {

	public static b_2 renderMatrix(f_2 code, int width, int height, int margin) {
		e9.b_2 matrix = code.a();
		if (matrix == null)
			throw new IllegalStateException();

		int matrixWidth = matrix.e();
		int matrixHeight = matrix.d();
		// The margin pads both sides: a 21-module matrix with margin 4 needs 29 units.
		int codeWidth = matrixWidth + (margin << 1);
		int codeHeight = matrixHeight + (margin << 1);
		// The output is never smaller than the code plus quiet zone, so the scale below is at
		// least 1.
		int outputWidth = Math.max(width, codeWidth);
		int outputHeight = Math.max(height, codeHeight);

		// Whole-number scale keeps modules square. Example: code width 29 and requested width 100
		// give multiple 3, so the 21-module matrix spans 63 pixels with left padding (100-63)/2 =
		// 18.
		int multiple = Math.min(outputWidth / codeWidth, outputHeight / codeHeight);
		int leftPadding = (outputWidth - matrixWidth * multiple) / 2;
		int topPadding = (outputHeight - matrixHeight * multiple) / 2;

		b_2 output = new b_2(outputWidth, outputHeight);

		for (int inputY = 0, outputY = topPadding; inputY < matrixHeight; inputY++, outputY += multiple) {
			for (int inputX = 0, outputX = leftPadding; inputX < matrixWidth; inputX++, outputX += multiple) {
				if (matrix.b(inputX, inputY) == 1) {
					output.k(outputX, outputY, multiple, multiple);
				}
			}
		}
		return output;
	}

	@Override
	public b_2 a(String contents, s8.a_2 format, int width, int height, Map<c_2, ?> hints) {
		if (contents.isEmpty()) {
			throw new IllegalArgumentException("Found empty contents");
		}
		if (format != s8.a_2.QR_CODE) {
			throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
		}
		// Zero is accepted; the output then grows to the code's own size.
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
		}

		// Defaults are level L and a quiet zone of 4 unless hints override. Hint values are parsed
		// from toString, so an unknown level or non-numeric margin throws.
		d9.a_2 correctionLevel = d9.a_2.L;
		int quietzoneSize = 4;
		if (hints != null) {
			if (hints.containsKey(c_2.ERROR_CORRECTION)) {
				correctionLevel = d9.a_2.valueOf(hints.get(c_2.ERROR_CORRECTION).toString());
			}
			if (hints.containsKey(c_2.MARGIN)) {
				quietzoneSize = Integer.parseInt(hints.get(c_2.MARGIN).toString());
			}
		}

		f_2 code = e9.c_2.n(contents, correctionLevel, hints);
		return renderMatrix(code, width, height, quietzoneSize);
	}

}
