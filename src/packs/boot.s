# Bank 3 frame 0: the boot script. The title menu writes its choice to variable 0:
# 0 new game, 1 continue, 3 exit (help stays in the menu). Ending with 0 shows the title again.
.entries start
start:
	menu 0
	if 0 = 0 other
	reset
	newgame
	mainloop
	end 0
other:
	if 0 = 1 quit
	reset
	loadgame
	mainloop
	end 0
quit:
	end 1
