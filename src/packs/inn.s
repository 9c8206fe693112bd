# Bank 5 frame 0, the inn module: "module 1 var" runs entry 2 and stores its answer.
.entries none none rest
none:
	end 0
rest:
	level 0				# HP back to the level's cap
	end 1
