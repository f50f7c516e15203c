/*
 * Draws a fixed picture with Tiny2D and returns it as PNG: two pairs of red and green rectangles
 * on a 200 by 200 pixel buffer, the second pair shifted down and drawn with a lower alpha. The
 * pixels are saved through BitmapImage. The App Engine Images service then crops off the bottom
 * tenth and encodes the result, which is copied to the response. No request parameter is read, so
 * every call returns the same image.
 */
package com.valdevel.appcore.server;

import com.google.appengine.api.images.Image;
import com.google.appengine.api.images.ImagesService;
import com.google.appengine.api.images.ImagesServiceFactory;
import com.google.appengine.api.images.Transform;
import com.tinyline.tiny2d.Tiny2D;
import com.tinyline.tiny2d.TinyBuffer;
import com.tinyline.tiny2d.TinyColor;
import com.tinyline.tiny2d.TinyMatrix;
import com.tinyline.tiny2d.TinyState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

@SuppressWarnings("serial")
public class ImageServlet extends HttpServlet {

	/**
	 * Shared by all requests but only read, as fill colors.
	 */
	TinyColor redColor = new TinyColor(0xffff0000);

	TinyColor greenColor = new TinyColor(0xff00ff00);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
			IOException {
		// Tiny2D license key
		int lickey[] = new int[] { 0, 0, 0, 0, 0 };
		Tiny2D.init(lickey);

		TinyBuffer buffer = new TinyBuffer();
		buffer.width = 200;
		buffer.height = 200;
		// One int per pixel: 200 times 200 = 40000 entries.
		buffer.pixels32 = new int[200 * 200];

		// One renderer and state per request: the servlet instance serves requests at the same time
		Tiny2D t2d = new Tiny2D();
		t2d.setTarget(buffer);

		TinyState tstate = t2d.getState();

		t2d.invalidate();
		// Clears the device clip area before any drawing.
		t2d.clearRect(tstate.devClip);
		tstate.devMat = new TinyMatrix();
		tstate.strokeColor = TinyColor.NONE;
		tstate.fillColor = redColor;
		tstate.globalAlpha = 0xff;
		t2d.drawRect(10 * 1024, 10 * 1024, 11 * 1024, 11 * 1024);
		tstate.fillColor = greenColor;
		t2d.drawRect(5 * 1024, 5 * 1024, 15 * 1024, 15 * 1024);
		TinyMatrix m = new TinyMatrix();
		m.translate(0, 7 * 2560);
		tstate.devMat = m;
		tstate.globalAlpha = 0x7f;
		tstate.fillColor = redColor;
		t2d.drawRect(10 * 1024, 10 * 1024, 11 * 1024, 11 * 1024);
		tstate.fillColor = greenColor;
		t2d.drawRect(5 * 1024, 5 * 1024, 15 * 1024, 15 * 1024);
		t2d.sendPixels();

		// The buffer's pixel array is read only after sendPixels has run.
		BitmapImage bm = new BitmapImage(buffer.width, buffer.height, buffer.pixels32);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		bm.saveAsBitmap(byteStream);

		ImagesService imagesService = ImagesServiceFactory.getImagesService();
		Image oldImage = ImagesServiceFactory.makeImage(byteStream.toByteArray());
		// leftX, topY, rightX, bottomY as fractions of the image size
		Transform crop = ImagesServiceFactory.makeCrop(0.0, 0.0, 1.0, 0.9);

		// Now call crop
		Image newImage = imagesService.applyTransform(crop, oldImage, ImagesService.OutputEncoding.PNG);

		byte[] newImageData = newImage.getImageData();

		IOUtils.copyLarge(new ByteArrayInputStream(newImageData), resp.getOutputStream());
	}
}
