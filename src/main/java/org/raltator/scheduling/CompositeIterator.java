/*
 * Merges several schedules into one. The constructor takes one pending date from each iterator.
 * Each next() returns the earliest pending date and refills every slot that holds that same date,
 * so equal dates come out once. It returns null once all the iterators are exhausted.
 */
package org.raltator.scheduling;

import java.util.Date;

/**
 * 複数のScheduleIteratorのうち一番早い日時（同じ日時は1回）
 */
public class CompositeIterator implements ScheduleIterator{

	private final ScheduleIterator[] iterators;
	private final Date[] nexts;
	public CompositeIterator(ScheduleIterator[] iterators){
		this.iterators=iterators;
		nexts=new Date[iterators.length];
		for(int i=0;i<iterators.length;i++){
			nexts[i]=iterators[i].next();
		}
	}
	@Override
	public Date next(){
		Date min=null;
		for(Date d:nexts){
			if(d!=null && (min==null || d.before(min))){
				min=d;
			}
		}
		//返す日時を持つものは進める
		for(int i=0;i<nexts.length;i++){
			if(min!=null && min.equals(nexts[i])){
				nexts[i]=iterators[i].next();
			}
		}
		return min;
	}
}
