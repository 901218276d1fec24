/*
 * Models one structure on the 5-column base grid: it projects its cell to screen coordinates,
 * traces its footprint into MapGrid.grid, and registers itself with GameState. The static totals
 * costSum and powerSum are rebuilt from GameState.buildings by recalculateTotals().
 * applyPowerState() compares them and sets every counted building to state 1 or state 2. State 3
 * is a countdown: those buildings are left out of both totals and skipped by applyPowerState()
 * until tick() runs the timer out. Defence towers fire only in state 1, at most once per cooldown.
 */
import javax.microedition.lcdui.Graphics;

public class Building extends PlacedUnit
{
	public int range = 100;
	/**
	 * Computed once from the initial range, so it is 100*100 = 10000.
	 */
	private  int attackRangeSq = range * range;
	public int timer;
	public  byte type=-1; // 0 home, 1 power plant, 3 defence tower; negative means no building
	public  byte slotCount[];
	public  int bonus=0;
	public int health = 1500;
	public int maxHealth = health;
	public  int state = 0;
	private int cooldown;

	public  byte facing;
	static short powerSum;
	static short costSum;
	
	/**
	 * Both tables are indexed by type. typeCost is what a counted building draws from the power
	 * budget, and buildPrice becomes the starting health of a building placed with ready == false.
	 */
	final static int[] typeCost={0,0,8,5,8,10,8,10,5,20};
	final static int[] buildPrice={1000,300,350,400,300,500,200,300,200,800,0};
	
	public static AnimationData sprites;
	static AnimationData buildingSheet;

	static int pendingCount=0;
	static int pendingTotal=0;
	static int firstStrikeCount;
	static int secondStrikeCount;
	
	public Animation animation;
	/**
	 * These three shared instances have negative types, so the constructor skips placement and
	 * animation for them but still calls GameState.registerBuilding.
	 */
	final static Building PLACEHOLDER_A = new Building((byte)(-3),1,(byte)1,(byte)1,false);
	final static Building PLACEHOLDER_B = new Building((byte)(-2),1,(byte)1,(byte)1,false);
	final static Building EMPTY_SLOT = new Building((byte)(-1),1,(byte)1,(byte)1,false);
	public static int globalScale=1;
	public static int globalLevel=1;
	public static int globalStage=1;
	public static int homeX;
	public static int homeY;

	// places the building on its grid cell and marks the outline of its footprint
	void drawOutline(int x,int y,byte color)
	{
		int ox=GameState.baseX;
		int oy=GameState.baseY;
		// Isometric projection. Each column adds 32 across and 10 up, and each row adds 10 across
		// and 32 down; +16 moves to the tile centre. For example, column 1, row 0 gives x = baseX
		// + 48, y = baseY - 10 + 16.
		this.x=ox+y*10+x*32+16;
		this.y=oy+y*32-x*10+16;
		// Corner 1 lies 5 px up-left of the cell corner. The four edges and both diagonals are
		// traced into MapGrid.grid with the given color value: the diagonals close the cell the
		// edges would enclose, so a unit's goal inside the footprint is solid and Unit.pathTo
		// pulls it out toward the unit.
		int x1=ox+y*10+x*32-5;
		int y1=oy+y*32-x*10-5;
		int x4=ox+(y+1)*10+(x+1)*32;
		int y4=oy+(y+1)*32-(x+1)*10+10;
		int x2=x1+32;
		int y2=y1;
		int x3=ox+(y+1)*10+x*32+5;
		int y3=oy+(y+1)*32-x*10+5;
		Viewport.sweepLine(x1,y1,x2,y2,color,MapGrid.grid,true);
		Viewport.sweepLine(x1,y1,x3,y3,color,MapGrid.grid,true);
		Viewport.sweepLine(x4,y4,x2,y2,color,MapGrid.grid,true);
		Viewport.sweepLine(x4,y4,x3,y3,color,MapGrid.grid,true);
		Viewport.sweepLine(x1,y1,x4,y4,color,MapGrid.grid,true);
		Viewport.sweepLine(x2,y2,x3,y3,color,MapGrid.grid,true);
		
	}
	/**
	 * For a real type, the building starts on animation 10 and is traced with value 80. With ready
	 * == true it waits 2000 ms in state 3; otherwise it starts at buildPrice health and joins the
	 * power totals at once through refresh().
	 */
	public Building(byte type_,int team_,byte posx,byte posy,boolean ready)
	{
		team=team_;
		type=type_;
		if(type>=0)
		{
			animation=new Animation(buildingSheet);			
			animation.play((byte)(10),(byte)0,(byte)1);
			state=1;
			if(team==0)
			{
				// Only team 0 sets the bit for its type in builtMask and seenMask.
				GameState.builtMask|=1<<type;
				GameState.seenMask|=1<<type;
			}
			drawOutline(posx,posy,(byte)80);
			if(ready)
			{
				state=3;
				timer=2000;
			}
			else
			{
				health=buildPrice[type];
				maxHealth=health;
				refresh();
				
			}
			GameState.placeBuilding(posx, posy,EMPTY_SLOT);
		}
		// Home position is saved both as world coordinates and as grid column/row.
		if(this.type==0) //home
		{
			Building.homeX=x;
			Building.homeY=y;
			GameState.homeCol=posx;
			GameState.homeRow=posy;
		}
		GameState.registerBuilding(this,1);
		
	}
	/**
	 * Types 0 and 1 are set to state 1 before applyPowerState() runs, and applyPowerState() then
	 * overrides the state for every building not in state 3. Animation type+11 is the unpowered
	 * variant, and animation type is the powered one.
	 */
	public void refresh()
	{
		if(type==1)
		{
			state=1;
		}
		else if(type==0)
		{
			state=1;
		}
		Building.recalculateTotals();
		applyPowerState();
		GameState.refreshBuilding(this);
		if(state==2)
		{
			animation.play((byte)(type+11),(byte)0,(byte)1);
		}
		else
		{
			animation.play(type,(byte)0,(byte)1);
		}
	}
	/**
	 * Buildings with a negative type, and those in state 3, add nothing. Each power plant adds 15
	 * to powerSum, and each other counted building adds its typeCost. For example, home + power
	 * plant + tower gives powerSum 15 and costSum 5.
	 */
	public static void recalculateTotals()
	{
		costSum=0;
		powerSum=0;
		for(int i=0;i<GameState.buildings.length;i++)
		{
			if(GameState.buildings[i].type<0)
			{
				continue;
			}
			if(GameState.buildings[i].state==3)
			{
				continue;
			}
			if(GameState.buildings[i].type==1)
			{
				powerSum+=15;
			}
			costSum +=Building.typeCost[GameState.buildings[i].type];
		}
		// Bit 0 of dirtyFlags is set on each recalculation.
		GameState.dirtyFlags|=1;
	}
	public static void applyPowerState()
	{
		byte newState;
		// Powered when demand fits the supply minus GameState.powerLimit. With the example above
		// and powerLimit 0, 5 <= 15, so newState is 1 and memory[26] is 0.
		if(costSum <=(powerSum-GameState.powerLimit))
		{
			newState=1;
			ScriptVM.memory[26]=0;
		}
		else
		{
			newState=2;
			ScriptVM.memory[26]=1;
		}
		for(int i=0;i<GameState.buildings.length;i++)
		{
			if(GameState.buildings[i].type<0)
			{
				continue;
			}
			if(GameState.buildings[i].state!=3)
			{
				// The animation is restarted only on an actual state change, so already-matching
				// buildings keep their current frame.
				if((newState==1) && (GameState.buildings[i].state!=newState))
				{
					GameState.buildings[i].animation.play(GameState.buildings[i].type,(byte)0,(byte)1);
				}
				else if((newState==2) && (GameState.buildings[i].state!=newState))
				{
					GameState.buildings[i].animation.play((byte)(GameState.buildings[i].type+11),(byte)0,(byte)1);
				}
				GameState.buildings[i].state = newState;
			}
		}
	}
	/**
	 * The x1 and y1 parameters are ignored, and the cell comes from index instead. For example,
	 * index 7 gives column 2, row 1.
	 */
	public void remove(int x1,int y1,int index)
	{
		int i,j,k;
		int x=index%5;
		int y=index/5;
				
		// Retraces the footprint with value 1. Adjacent cells share outline edges, so the loop
		// below retraces each remaining neighbour with 80 to restore the shared edges.
		drawOutline(x,y,(byte)1);
		
		// A building still in state 3 was never added to the totals.
		if(state!=3)
		{
			costSum-=Building.typeCost[type];
			if(type==1)
			{
				powerSum-=15;
			}
		}

		GameState.registerBuilding(this,-1);
		// The removal effect is spawned only in battle, cinematic and message modes.
		if(GameState.gameMode==GameState.STATE_BATTLE
		||GameState.gameMode==GameState.STATE_CINEMATIC
		||GameState.gameMode==GameState.STATE_COOL_MESSAGES)
		{
			GameState.addEffect(0, this.x, this.y,GameState.animations, (byte)0);
		}
		for(k=0;k<MapGrid.DIRECTIONS.length;k++)
		{
			i=y+MapGrid.DIRECTIONS[k][1];
			j=x+MapGrid.DIRECTIONS[k][0];
			index=j+i*5;
			if(j<0||j>=5||
				i<0||i>=5)
			{
				continue;
			}
			if(GameState.buildings[index].type<0)
			{
				continue;
			}
			GameState.buildings[index].drawOutline(j,i,(byte)80);
		}
		
		
	}
	
	/**
	 * A state-3 building counts dt off its timer and then moves to state 2. refresh() puts it back
	 * into the totals and sets the power state for all buildings.
	 */
	public void tick(long curTime,int dt)
	{
		if(type<0)
		{
			return;
		}
		if(state==3)
		{
				timer-=dt;
				if(timer<=0)
				{
					state=2;
					refresh();
					applyPowerState();
				}
		}
		int done=0;
		final int FIRE_INTERVAL=500; 
		if(type==3)// defence tower
		{
				if(state==1)
				{
					for(int i=0;i<GameState.groupCounts[1];i++)
					{
						Unit[] army=GameState.unitGroups[1][i].units;
						byte armyCount=GameState.unitGroups[1][i].count;
						for(int j=0;j<armyCount;j++)
						{
							Unit enemy=army[j];
							int dx=enemy.x-x;
							int dy=enemy.y-y;
							// Compares squared distances, so no square root is needed. An enemy 60
							// px right and 80 px down gives 3600 + 6400 = 10000, which is not over
							// the limit, so it is in range.
							if(((dx*dx)+(dy*dy))>attackRangeSq)
							{
								continue;
							}
							// done limits the tower to one shot per tick. The cooldown gives 500
							// ms between shots, since cooldown is reduced by dt on every tick,
							// even below zero.
							if(done==0&&cooldown<=0)
							{
								done=1;
								facing=MathUtil.lookupDirection(dx,dy,facing);
								// The second argument is 12 minus the target's defense.
								Effect.spawn(1,12-enemy.defense,curTime,this,enemy);
								cooldown=FIRE_INTERVAL;
							}
						}
					}
				}
		}
		cooldown-=dt;
		
		animation.update(dt);
	}
	public void draw(Graphics g)
	{
		if(type<0)
		{
			return;
		}
		int cx=(x)-Viewport.scrollX+Viewport.viewportX;
		int cy=(y)-Viewport.scrollY+Viewport.viewportY;
		animation.draw(g,cx,cy);
		if(type==3) // defence tower
		{
			// While the tower is not on animation 10, its turret frame for the current facing is
			// drawn at the frame's offset, and the health bar is moved 5 px higher.
			if(animation.animId!=10)
			{
				cx+=buildingSheet.getFrameOffset(animation.animId,0,1,0);
				cy+=buildingSheet.getFrameOffset(animation.animId,0,1,1);
				sprites.drawFrame(facing,g,cx,cy);
				cy-=5;
			}
		}
		// Health 10000 marks an indestructible building, so it gets no bar. The fill is
		// (20-2)*health/maxHealth px wide; for example, 750 of 1500 gives 9 px.
		if((health!=maxHealth)
		&&(health!=10000))
		{
			int HEALTH_BAR_SIZE=20;
			g.setColor(0xFF);
			g.fillRect(cx-(HEALTH_BAR_SIZE/2),cy-1-15,HEALTH_BAR_SIZE,4);
			g.setColor(0xFFFFFF);
			g.fillRect(cx-(HEALTH_BAR_SIZE/2)-1,cy-15,(HEALTH_BAR_SIZE-2)*health/maxHealth,2);
		}
	}
	
	
	public void damage(int value)
	{
		if(health==10000)
		{//inf
			return;
		}
		health-=value;
		// Every hit sets memory[22], and a hit on team 0's home also clears memory[21].
		// restoreHealth() sets memory[21] back for a home of any team.
		ScriptVM.memory[22]=1;
		if(type==0&&team==0)
		{
				ScriptVM.memory[21]=0;
		}
	}
	public void restoreHealth()
	{
		health=maxHealth;
		if(type==0)
		{
			ScriptVM.memory[21]=1;
		}
	}
	
	public int getX()
	{
		return x+buildingSheet.getFrameOffset(-1,type,0,0);
	}
	public int getY()
	{
		return y+buildingSheet.getFrameOffset(-1,type,0,1);
	}
	/**
	 * Muzzle point: the turret offset in the building's current animation, plus the offset of the
	 * turret's frame for the current facing.
	 */
	public int getFireX()
	{
		return x+buildingSheet.getFrameOffset(animation.animId,0,1,0)+sprites.getFrameOffset(-1,facing,0,0);
	}
	public int getFireY()
	{
		return y+buildingSheet.getFrameOffset(animation.animId,0,1,1)+sprites.getFrameOffset(-1,facing,0,1);
	}

}
