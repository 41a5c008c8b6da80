/*
 * Stores items in a TreeMap by integer key and walks them forward with one key iterator, so seeks
 * toward rising targets resume where the previous seek stopped. seek compares the previous or
 * current item with the target to decide whether the target was hit, lies ahead or lies behind,
 * and rescans from the first key when it lies behind. Items passed during a walk collect in
 * resultList, which getMatches returns. Any insert marks the cursor stale, so the next seek or
 * getCurrent rebuilds it.
 */
package com.longtailvideo.jwplayer.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class IndexedItemCursor<T extends Comparable<Integer>> {

   private TreeMap<Integer, T> itemMap;

   private T previousItem;
   private T currentItem;
   private T firstItem;
   private T lastItem;
   private int lastRequested;
   private Iterator<Integer> keyIterator;

   private List<T> resultList;

   private T lowerBound, upperBound;

   private boolean initialized;

   private static final int EQUAL = 0;
   private static final int LESS = -1;
   private static final int GREATER = 1;
   private static final Integer NONE = -1;

   public IndexedItemCursor() {
      this.previousItem = null;
      this.currentItem = null;
      this.firstItem = null;
      this.lastItem = null;
      this.lastRequested = -1;
      this.lowerBound = null;
      this.upperBound = null;

      this.keyIterator = null;
      this.resultList = null;

      this.initialized = false;

      this.itemMap = new TreeMap<Integer, T>();
   }

   /**
    * A taken key is bumped upward until it is free, so inserting at 5 when 5 and 6 are used stores
    * the item at 7.
    */
   public void insert(Integer key, T targetItem) {
      // Ensure unique key
      while (this.itemMap.containsKey(key)) {
         key += 1;
      }

      // Insert into map
      this.itemMap.put(key, targetItem);

      // Force reinitialization
      this.initialized = false;
   }

   public T getLowerBound() {
      return this.lowerBound;
   }

   public void setLowerBound(T lowerBound) {
      this.lowerBound = lowerBound;
   }

   public T getUpperBound() {
      return this.upperBound;
   }

   public void setUpperBound(T upperBound) {
      this.upperBound = upperBound;
   }

   /**
    * Rewinds to the first key and replaces resultList, which drops earlier matches.
    */
   private void reset() {
      this.previousItem = null;

      this.currentItem = lookup(findFirstKey());
      this.firstItem = this.currentItem;
      this.lastItem = lookup(findLastKey());

      this.keyIterator = null;

      if (this.itemMap != null) {
         this.keyIterator = this.itemMap.navigableKeySet().iterator();
      }

      this.resultList = new ArrayList<T>();
      this.initialized = true;
   }

   private Integer findFirstKey() {
      return this.itemMap != null && !this.itemMap.isEmpty() ? this.itemMap.firstKey() : NONE;
   }

   private Integer findLastKey() {
      return this.itemMap != null && !this.itemMap.isEmpty() ? this.itemMap.lastKey() : NONE;
   }

   private void advance() {
      this.previousItem = this.currentItem;
      this.currentItem = lookup(this.keyIterator != null && this.keyIterator.hasNext() ? this.keyIterator.next() : NONE);
   }

   private T lookup(Integer key) {
      return (this.itemMap != null && key != NONE) ? this.itemMap.get(key) : null;
   }

   /**
    * Returns the same list object on each call, filled since the last reset; repeating the last
    * target leaves it unchanged.
    */
   public List<T> getMatches(int target) {
      seek(target);
      return this.resultList;
   }

   public T getCurrent() {
      if (!this.initialized)
         reset();
      return this.currentItem;
   }

   /**
    * Item compareTo results must be exactly -1, 0 or 1; any other value reaches the default branch
    * and yields null.
    */
   public T seek(int targetIndex) {
      if (this.lastRequested == targetIndex)
         return null;

      this.lastRequested = targetIndex;

      if (!this.initialized)
         reset();

      if (this.firstItem == null || this.lastItem == null)
         return null;

      if (this.previousItem == null && this.currentItem == null)
         return null;

      // The target lies before every item, so a cursor that has moved is rewound.
      if (this.firstItem.compareTo(targetIndex) == GREATER) {
         if (this.previousItem != null) {
            reset();
         }
         return null;
      }

      if (this.lastItem.compareTo(targetIndex) == LESS)
         return seekFromEnd(targetIndex);

      T idleItem = this.previousItem != null ? this.previousItem : this.currentItem;
      boolean atEndOfList = (previousItem == null);

      T resultItem = null;

      switch (idleItem.compareTo(targetIndex)) {
         case EQUAL:
            if (atEndOfList) {
               advance();
            }

            resultItem = idleItem;
            if (resultItem != null && !this.resultList.contains(resultItem))
               this.resultList.add(resultItem);
            break;
         case GREATER:
            if (atEndOfList) {
               break;
            }
            // The target is behind the cursor, so rescan from the first key up to the item the
            // cursor stood on.
            reset();
            resultItem = scanUntil(targetIndex, idleItem);
            break;
         case LESS:
            // Example with items at keys 10, 20 and 30 after a reset: seek(20) finds item 10 LESS,
            // scans past it, stops on 20 as EQUAL and returns it, leaving both items in
            // resultList.
            resultItem = seekFromEnd(targetIndex);
         default:
            break;
      }

      return resultItem;
   }

   private T seekFromEnd(int targetIndex) {
      return scanUntil(targetIndex, lookup(findLastKey()));
   }

   private T scanUntil(int targetIndex, T startingPoint) {
      if (startingPoint == null) {
         return null;
      }

      // Ends at the map's end or once startingPoint, compared by reference, has been passed; each
      // item stepped over is added to resultList once.
      while (this.currentItem != null && this.previousItem != startingPoint) {
         switch (this.currentItem.compareTo(targetIndex)) {
            case GREATER:
               return null;
            case EQUAL:
               advance();
               if (this.previousItem != null && !this.resultList.contains(this.previousItem))
                  this.resultList.add(this.previousItem);
               return this.previousItem;
            default:
               advance();
               if (this.previousItem != null && !this.resultList.contains(this.previousItem))
                  this.resultList.add(this.previousItem);
               break;
         }
      }
      return null;
   }
}
