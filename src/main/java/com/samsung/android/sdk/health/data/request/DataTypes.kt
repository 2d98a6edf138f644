/*
 * Gathers one ready-made instance of each DataType subtype in a single place, so callers can refer
 * to a health data type by a named constant. The constants live in the companion object of an
 * interface that declares no members of its own, so DataTypes acts only as a namespace. Each value
 * is built once, when the companion object is first initialized, and that same object is returned
 * to every caller afterwards.
 */
package com.samsung.android.sdk.health.data.request

/**
 * Holds the supported health data types.
 *
 * Each property is a shared instance of a specific type of health data.
 */
interface DataTypes {
    companion object {
        /** Sleep data type. */
        @JvmField
        val SLEEP = DataType.SleepType()

        /** Step count data type. */
        @JvmField
        val STEPS = DataType.StepsType()

        /** Heart rate data type. */
        @JvmField
        val HEART_RATE = DataType.HeartRateType()

        /** Exercise data type. */
        @JvmField
        val EXERCISE = DataType.ExerciseType()

        /**
         * Exercise location data type.
         */
        @JvmField
        val EXERCISE_LOCATION = DataType.ExerciseLocationType()

        /**
         * Skin temperature data type.
         */
        @JvmField
        val SKIN_TEMPERATURE = DataType.SkinTemperatureType()

        /**
         * Blood oxygen (SpO2) data type.
         */
        @JvmField
        val BLOOD_OXYGEN = DataType.BloodOxygenType()

        /**
         * Activity summary data type.
         */
        @JvmField
        val ACTIVITY_SUMMARY = DataType.ActivitySummaryType()

        /**
         *  Floors climbed data type.
         */
        @JvmField
        val FLOORS_CLIMBED = DataType.FloorsClimbedType()

        /**
         *  Blood glucose data type.
         */
        @JvmField
        val BLOOD_GLUCOSE = DataType.BloodGlucoseType()

        /**
         * Blood pressure data type.
         */
        @JvmField
        val BLOOD_PRESSURE = DataType.BloodPressureType()

        /**
         * Body Composition data type.
         */
        @JvmField
        val BODY_COMPOSITION = DataType.BodyCompositionType()

        /**
         * Sleep Goal data type.
         */
        @JvmField
        val SLEEP_GOAL = DataType.SleepGoalType()

        /**
         * Steps Goal data type.
         */
        @JvmField
        val STEPS_GOAL = DataType.StepsGoalType()

        /**
         * Active Calories Burned Goal data type.
         */
        @JvmField
        val ACTIVE_CALORIES_BURNED_GOAL= DataType.ActiveCaloriesBurnedGoalType()

        /**
         * Active Time Goal data type.
         */
        @JvmField
        val ACTIVE_TIME_GOAL= DataType.ActiveTimeGoalType()

        /**
         * Water Intake data type.
         */
        @JvmField
        val WATER_INTAKE = DataType.WaterIntakeType()

        /**
         * Water Intake Goal data type.
         */
        @JvmField
        val WATER_INTAKE_GOAL = DataType.WaterIntakeGoalType()

        /**
         * Nutrition data type.
         */
        @JvmField
        val NUTRITION = DataType.NutritionType()

        /**
         * Nutrition Goal data type.
         */
        @JvmField
        val NUTRITION_GOAL = DataType.NutritionGoalType()

        /**
         * Energy Score data type.
         */
        @JvmField
        val ENERGY_SCORE = DataType.EnergyScoreType()

        /**
         * User Profile data type.
         */
        @JvmField
        val USER_PROFILE = DataType.UserProfileDataType()

        /**
         * Body Temperature data type.
         */
        @JvmField
        val BODY_TEMPERATURE = DataType.BodyTemperatureType()
    }
}
