# Stage 2, bank 4 frame 5.
.entries start fight gate ending
start:
	clearsprites
	pos 0 5 2
	camera 0 0
	end 0

fight:
	say 0 "一条野狗扑了过来！"
	call battle
	end 0
battle:
	battle 1 80			# the wild dog always lets you flee
	if 80 = 8 battle1
	add 201 50
	say 0 "你赶跑了野狗，得到五十两银子。"
	level 1
	ret
battle1:
	if 80 = 7 battle2
	end 7
battle2:
	say 0 "你甩开了野狗。"
	ret

gate:
	say 0 "前面就是开封府了。"
	set 114 3			# the second purchase gate
	end 0

ending:
	say 0 "展昭踏上了官道，新的故事即将开始。"
	end 1				# back to the title
