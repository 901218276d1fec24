/*
 * A static map piece placed at a world point. Its sprite bounds are shifted by that point, and the
 * low three bits of type choose whether it is drawn, whether its inset rectangle is traced into
 * MapGrid.grid with value 90, and whether it is registered with GameState. draw() redraws only
 * when dirty is set. damage() does nothing, and all position getters return the placement point.
 */
import javax.microedition.lcdui.Graphics;

public class Wall extends PlacedUnit
{
	public static AnimationData sheet;

	private short spriteId;
	public boolean visible;
	public boolean outlined;
	public boolean registered;
	short[] bounds;
	
	public boolean dirty;
	Wall(byte spriteId_,short x_, short y_,byte type)
	{
		x=x_;
		y=y_;
		spriteId=spriteId_;
		bounds = new short[4];
		// Only the origin, bounds[0] and bounds[1], is moved to world space. bounds[2] and
		// bounds[3] stay a width and a height.
		sheet.computeBounds(spriteId, bounds);
		bounds[0]+=x;
		bounds[1]+=y;
		visible = (type & 4) != 0;
		outlined = (type & 2) != 0;
		registered = (type & 1) != 0;
		drawOutline((byte)90);
		if(registered)
		{
			GameState.registerWall(this);
		}
		removed=false;
		dirty=true;
	}

	public void drawOutline(byte color)
	{
		if(!outlined)
		{
			return;
		}
		// Traces a rectangle 10 px inside the sprite bounds on each side.
		int inset = 10;
		Viewport.sweepLine(bounds[0]+inset, bounds[1]+inset, bounds[0] + bounds[2]-inset, bounds[1]+inset, color,MapGrid.grid, true);
		Viewport.sweepLine(bounds[0]+inset, bounds[1]+inset, bounds[0]+inset, bounds[1] + bounds[3]-inset, color,MapGrid.grid, true);
		Viewport.sweepLine(bounds[0] + bounds[2]-inset, bounds[1]+inset, bounds[0] + bounds[2]-inset, bounds[1] + bounds[3]-inset, color,MapGrid.grid, true);
		Viewport.sweepLine(bounds[0]+inset, bounds[1] + bounds[3]-inset, bounds[0] + bounds[2]-inset, bounds[1] + bounds[3]-inset, color,MapGrid.grid, true);

	}
	void drawSprite(Graphics g, int x_, int y_)
	{
		sheet.drawFrame(spriteId, g,x_, y_);
	}
	void draw(Graphics g)
	{
		// Draws at most once per dirty flag. The flag clears even when the wall is off-screen or
		// not visible.
		if(!dirty)
		{
			return;
		}
		// The wall is treated as on-screen if any part of its width/height box overlaps the
		// viewport.
		if((Viewport.scrollX <= (this.x + bounds[2]))
			&& (Viewport.scrollY < (this.y + bounds[3]))
			&& (Viewport.scrollX + Viewport.viewportWidth + bounds[2] > this.x)
			&& (Viewport.scrollY + Viewport.viewportHeight + bounds[3] > this.y))
		{
				if(visible)
				{
					int x_ = this.x + Viewport.viewportX - Viewport.scrollX;
					int y_ = this.y + Viewport.viewportY - Viewport.scrollY;
					sheet.drawFrame(spriteId, g, x_, y_);
				}
		}
		dirty=false;
	}
	void damage(int value)
	{	
	}
	public int getX()
	{
		return x;
	}
	public int getY()
	{
		return y;
	}
	public int getFireX()
	{
		return x;
	}
	public int getFireY()
	{
		return y;
	}

}
