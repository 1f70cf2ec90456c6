/*
 * Mutable value holder that pairs an area id and a band string with an int type and a SIM index.
 * The constructor sets all four values, and each can be replaced later through its setter.
 */
package unnamed;

public class AreaBand{
	private String areaId;
	
	private String band;
	private int type;
	private int simId;
	
	public AreaBand(String areaId,String band,int type,int simId){
		this.areaId=areaId;
		this.band=band;
		this.type=type;
		this.simId=simId;
	}
	public String getAreaId() {
		return areaId;
	}
	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}
	public String getBand() {
		return band;
	}
	public void setBand(String band) {
		this.band = band;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getSimId() {
		return simId;
	}
	public void setSimId(int simId) {
		this.simId = simId;
	}
}
