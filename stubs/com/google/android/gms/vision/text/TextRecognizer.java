// Stand-in for Google Play services' vision TextRecognizer: hands the frame's pixels to Tesseract
// (tess4j over Debian's libtesseract5 and tesseract-ocr-eng); each block it reads is one TextBlock.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

public class TextRecognizer {
	private static final String DATA = "/usr/share/tesseract-ocr/5/tessdata";

	private final Tesseract tesseract = new Tesseract();

	private TextRecognizer(){
		tesseract.setDatapath(DATA);
	}

	// The recognizer runs when its language data is there.
	public boolean isOperational(){
		return new File(DATA, "eng.traineddata").exists();
	}

	public SparseArray<TextBlock> detect(Frame frame){
		Bitmap bitmap = frame.getBitmap();
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);

		SparseArray<TextBlock> blocks = new SparseArray<TextBlock>();
		for(Word word : tesseract.getWords(Collections.singletonList(image), ITessAPI.TessPageIteratorLevel.RIL_BLOCK))
			blocks.append(blocks.size(), new TextBlock(word.getText()));
		return blocks;
	}

	// Tesseract frees its engine after each detect, so nothing is held here.
	public void release(){
	}

	public static class Builder {
		public Builder(Context context){
		}

		public TextRecognizer build(){
			return new TextRecognizer();
		}
	}
}
