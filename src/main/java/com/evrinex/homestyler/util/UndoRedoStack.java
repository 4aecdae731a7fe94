/*
 * Two bounded LIFO histories of arbitrary objects. A push onto a full stack first drops the bottom
 * entry at index 0. Pops return null on an empty stack instead of throwing.
 */
package com.evrinex.homestyler.util;

import java.util.Stack;

public class UndoRedoStack {
	private Stack<Object> undoStack = new Stack<Object>();
	
	private Stack<Object> redoStack = new Stack<Object>();
	
	private int maxSize = 10;
	
	public UndoRedoStack(){
		
	}
	
	public Object popUndo(){
		return (undoStack.size() == 0) ? null : undoStack.pop();
	}
	
	public Object popRedo(){
		return (redoStack.size() == 0) ? null : redoStack.pop();
	}

	public void clearAll() {
		clearUndo();
		clearRedo();
	}

	public void clearRedo() {
		redoStack.clear();
	}

	public void clearUndo() {
		undoStack.clear();
	}
	
	public void pushUndo(Object o){
		if(undoStack.size() >= maxSize){
			undoStack.remove(0);
		}
		
		undoStack.push(o);
	}
	
	public void pushRedo(Object o){
		if(redoStack.size() >= maxSize){
			redoStack.remove(0);
		}
		
		redoStack.push(o);
	}

	public Stack<Object> getUndoStack() {
		return undoStack;
	}

	public Stack<Object> getRedoStack() {
		return redoStack;
	}

	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * Lowering the limit trims nothing right away. An oversized stack then keeps its size, since
	 * each push removes one entry and adds one.
	 */
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
}
