/*
 * Wraps a given image widget in a DecoratorPanel so the image shows inside a decorated frame, with
 * styles taken from a client bundle. The bundle supplies a stylesheet and nine edge and corner
 * images. The stylesheet is injected once when the class loads. Each Photo then gives its image
 * and its panel the class names returned by that stylesheet, and keeps the image so getImage
 * returns the same widget that is framed.
 */
package com.valdevel.appcore.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.Image;

/**
 * Displays an image inside a decorated frame.
 */
public class Photo extends Composite {

  interface PhotoCssResource extends CssResource {
    String image();

    String decorator();
  }

  interface PhotoResources extends ClientBundle {

    /**
     * NotStrict lets photo.css hold class names that PhotoCssResource does not declare.
     */
    @Source("photo.css")
    @CssResource.NotStrict
    PhotoCssResource css();

    @Source("topLeft.png")
    ImageResource topLeft();

    /**
     * The top and bottom centre strips repeat horizontally and the middle column images repeat
     * vertically, so each can be tiled along an edge of any length.
     */
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
    @Source("topCenter.png")
    ImageResource topCenter();

    @Source("topRight.png")
    ImageResource topRight();

    @Source("middleLeft.png")
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Vertical)
    ImageResource middleLeft();

    @Source("middleCenter.png")
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Vertical)
    ImageResource middleCenter();

    @Source("middleRight.png")
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Vertical)
    ImageResource middleRight();

    @Source("bottomLeft.png")
    ImageResource bottomLeft();

    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
    @Source("bottomCenter.png")
    ImageResource bottomCenter();

    @Source("bottomRight.png")
    ImageResource bottomRight();
  }

  private Image image;

  public static final PhotoResources RESOURCE = GWT.create(PhotoResources.class);

  static {
    // Runs once when the class is loaded, so the stylesheet is present before any Photo is built.
    RESOURCE.css().ensureInjected();
  }

  public Photo(Image image) {
    this.image = image;
    DecoratorPanel decoratorPanel = new DecoratorPanel();
    image.setStyleName(RESOURCE.css().image());
    decoratorPanel.setStylePrimaryName(RESOURCE.css().decorator());
    decoratorPanel.setWidget(image);
    initWidget(decoratorPanel);
  }

  public Image getImage() {
    return image;
  }
}
