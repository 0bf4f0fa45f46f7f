/*
 * Holds one recording's id, name, duration, date and place in memory, matching the columns of the
 * rec table. It has only getters and setters; no value is checked or converted.
 */
package it.Ale.eventsRecorder;

public class Recording {

	private long id;
	private String name;
	private String duration;
	private String date;
	private String place;
	
	public long getId(){
		return id;	
	}
	
	public void setId(long id){
		this.id = id;
	}
	
	public String getName(){
		return name;	
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getDuration(){
		return duration;	
	}
	
	public void setDuration(String duration){
		this.duration = duration;
	}
	
	public String getDate(){
		return date;	
	}
	
	public void setDate(String date){
		this.date = date;
	}
	
	public String getPlace(){
		return place;	
	}
	
	public void setPlace(String place){
		this.place = place;
	}
	
}
