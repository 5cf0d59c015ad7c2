import java.util.Random;

class Util
{
    private static final Random random = new Random();

    /**
     * Returns a number from min to max, both included. A max below min gives min, so a roll
     * whose ceiling fell below its floor yields the floor.
     */
    static int getRandomInt(int min, int max)
    {
        if (max < min)
            return min;
        return min + random.nextInt(max - min + 1);
    }
}
