/*
 * Builds a fixed pool of three-digit numbers once and returns strings made of a random long
 * followed by one pool member; a single instance and a lazily created Random are shared by all
 * callers.
 */
package com.lanvitor.scs.kit;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RandomUtil {
    public List<Integer> candidates;
    public static RandomUtil instance;
    public static Random random;

    public static RandomUtil getInstance() {
        if (instance == null) {
            instance = new RandomUtil();
        }
        return instance;
    }

    /**
     * Keeps the odd numbers from 100 to 999 that no check divides by 3, 5, 7 or 9: 101 is kept,
     * while 105 is dropped because it is divisible by 3.
     */
    public RandomUtil() {
        candidates = new ArrayList<>();
        for (int i = 100; i < 1000; ++i) {
            if ((i % 2) == 0) continue;
            if ((i % 3) == 0) continue;
            if ((i % 5) == 0) continue;
            if ((i % 7) == 0) continue;
            if ((i % 9) == 0) continue;
            candidates.add(i);
        }
    }

    public String getRandom() {
        if (random == null) {
            random = new Random();
        }
        // The result is string concatenation, not addition: nextLong -42 and candidate 101 give
        // "-42101", so the value can start with a minus sign and its length varies.
        return String.valueOf(random.nextLong()) +
            candidates.get(random.nextInt(candidates.size()));
    }
}
