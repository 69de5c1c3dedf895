/*
 * Composite key built from a name, two classes and an index. It works in hash-based maps because
 * equals compares the same four fields that hashCode mixes, and treats two nulls in a field as
 * equal.
 */
package com.apptimize;

class TypeKey {
    private final String name;
    private final Class<?> firstType;
    private final Class<?> secondType;
    private final Integer index;

    public TypeKey(String name, Class<?> firstType, Class<?> secondType, Integer index) {
        this.name = name;
        this.firstType = firstType;
        this.secondType = secondType;
        this.index = index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a TypeKey, which keeps equals
        // symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        TypeKey key = (TypeKey) o;

        if (name != null ? !name.equals(key.name) : key.name != null){
            return false;
        }
        if (firstType != null ? !firstType.equals(key.firstType) : key.firstType != null){
        return false;
        }
        if (index != null ? !index.equals(key.index) : key.index != null) {
            return false;
        }
        return secondType != null ? secondType.equals(key.secondType) : key.secondType == null;
    }

    @Override
    public int hashCode() {
        boolean active = StateFlags.active;
        // Fields are mixed with multipliers 31, 37 and 41. With only name "a" (hash 97) and index
        // 1 set: 97*31 = 3007, 3007*37 = 111259, 111259*41 = 4561619, plus 1 gives 4561620. With
        // all fields null the result is 0.
        int hash = this.name != null?this.name.hashCode():0;
        hash = hash * 31 + (this.firstType != null?this.firstType.hashCode():0);
        hash = hash * 37 + (this.secondType != null?this.secondType.hashCode():0);
        int result = hash * 41;
        Integer indexValue = this.index;
        result += indexValue != null?indexValue.hashCode():0;
        if(active) {
            BaseTask.flag = !BaseTask.flag;
        }
        return result;
    }
}
