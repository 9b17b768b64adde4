package net.garritec.geoquiz.model;

import java.util.List;

/**
 * One challenge season as read from raw/challenges.json. isActive is 1 when the season can be
 * played and 0 while it is announced only. The transient fields are rebuilt at run time by
 * ChallengesHelper.buildChallengeModel.
 */
public class ChallengeGroup {

    private int id;
    private String name;
    private String description;
    private String imgName;
    private int isActive;
    private List<Challenge> challenges;

    private transient boolean unlocked;
    private transient int currentChallengeId;
    private transient boolean allChallengesPassed;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImgName() {
        return imgName;
    }

    public int isActive() {
        return isActive;
    }

    public List<Challenge> getChallenges() {
        return challenges;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public void setCurrentChallengeId(int currentChallengeId) {
        this.currentChallengeId = currentChallengeId;
    }

    public boolean isAllChallengesPassed() {
        return allChallengesPassed;
    }

    public void setAllChallengesPassed(boolean allChallengesPassed) {
        this.allChallengesPassed = allChallengesPassed;
    }

    /**
     * The season SKU is the prefix plus the id, e.g. "challenge_season_2".
     */
    public String getSKU() {
        return "challenge_season_" + id;
    }

    /**
     * The challenge whose id was set by setCurrentChallengeId, or null.
     */
    public Challenge getCurrentChallenge() {
        for (Challenge challenge : challenges) {
            if (challenge.getId() == currentChallengeId) {
                return challenge;
            }
        }
        return null;
    }

    public boolean isCurrentTheLastChallenge() {
        return !challenges.isEmpty() && challenges.get(challenges.size() - 1).getId() == currentChallengeId;
    }

    /**
     * Sum of the stored scores of all challenges in this season.
     */
    public int getTotalScore() {
        int total = 0;
        for (Challenge challenge : challenges) {
            total += challenge.getScore();
        }
        return total;
    }
}
